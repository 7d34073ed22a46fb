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
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.binaryfactorisation.FactorisationEligibility;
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
import uk.co.weltevik.minerva.util.nptgenerator.NPTGenerator;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorException;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorInsufficientStateRangeException;

/**
 *
 * Abstract class that creates an extended node with supporting functions.
 *
 */
public abstract class ExtendedNode
    implements Identifiable, Nameable, Writable, ExtendedNodeListener, ExtendedStateListener, Comparable<ExtendedNode>, CoreBNNode.NptOwner {
	
	//Flag to mark if infinite/0.5 errors or other exceptions have been discovered upon entering the function.//
	public boolean singularityFlag = false;
	public boolean nodeTypeChangeFlag = false;
	
	//Array to hold Properties derived from NodeStatistics objects generated either by simulation or sensitivity analysis (or both)//
	public List<Properties> scenariostats = new ArrayList<Properties>();
	
	//Stores the number of extended states at this node for the current run.//
	public int extendedStateLengthNow = 0;
	//Stores the number of extended states at this node for the last run.//
	public int extendedStateLengthLast = 0;
	//Array list for storing data points that need inserting into the MCparent variable, prior to resimulation.//
	public List insertedPointList = new ArrayList();
	//Array list for storing new bounds.//
	public List insertedBoundsList = new ArrayList();
	
	//Marks whether evidence was back-propagated into this node.//
	public boolean backPropagatedEvidence = false;
	//Marks whether this non-discretised node has a non-linear descendent that had back-propagated evidence into it.//
	public boolean hasNonLinearDescendantWithBackPropagation = false;
	
	protected static final String[] supportedFunctionTypes = 
        { "Comparative"
    };
	
	private List messagePassingParameters = new ArrayList(); // list of messagePassingParameters - a message passing node can have more than one message passing link
	
	protected double version = 1.8;
	
	public boolean nptGenerationFailed = false;
	
	/**
	 * Set to true if the node was created simply for the purposes of contructing a convolution for MessagePassing.
	 */
	public boolean convolutionNode = false;
	
	/**
	 * The CoreBN to which this node is attached.
	 */
	protected CoreBN connBn;
	/**
	 * id of this extended Node.
	 */
	protected int id;
	/**
	 * name and description of this extended node.
	 */
	protected NameDescription name;
	/**
	 * id of the node to which this node must be linked to on the CoreBN.
	 */
	protected String connNodeId;
	/**
	 * Determines whether or not this node is visible in this extendedBN.
	 */
	protected boolean visible;
	/**
	 * Determines whether or not this node can be answered.
	 */
	protected boolean answerable;
	/**
	 * Determines whether or not this node can be reported on.
	 */
	protected boolean reportable;
	public boolean NPTModeChanged = false; // this is to mark when a new mode is created in findscenarios.
	public int originalNPTmode = 0;  // this is the original mode of the node, before any NPT mode created in findscenarios
	/**
	 * List containing the extended states of this extended node and by virtue of this, the subnode in the corebn.
	 */
	protected List<ExtendedState> extendedStates;
	
	/**
	 * The ExtendedNodeEventGenerator attached to this node.
	 */
	ExtendedNodeEventGenerator extendedNodeEventGenerator;
	 
	protected int actOnMarginalsChangedEvent = 0;
	/**
	 * -1 in actOnMarginalsChangedEvent means act on every marginals event. A positive value is a
	 * countdown of remaining passes.
	 */
	static final int ACTION_MARGINALS_CHANGED_EVENT_ALWAYS = -1;
	/**
	 * 0 means stop acting. Reaching it detaches this node from the source.
	 */
	static final int ACTION_MARGINALS_CHANGED_EVENT_NEVER = 0;
	/**
	 * The parent-count warning fires once a node already has this many parents.
	 */
	static final int MAX_NUMBER_OF_PARENTS_BEFORE_WARNING = 6; //from this number of parents on the user is warned
	
	/**
	 * Tolerance used when comparing probabilities.
	 */
	protected static final double DELTA = 0.005;
	
	/**
	 * True if, on an marginalsChangeEvent the new NPT is to be forced onto this node (without changing the states).
	 */
	boolean forceMarginalChangedEventAsNewNPT = false;
	/**
	 * True if we want expression variables to be updated on a marginalsChangeEvent.
	 */
	boolean forceExpressionVariablesChange = false;
	
	
	//--------------------------------------------------------------------------------//
	//    <EXTENDED NODE NODE TYPES>
	//--------------------------------------------------------------------------------//
    // an easy way to identify the extended node type
    /**
     * Discrete real node.
     */
    public static final int DISCRETE_REAL_E_N = 0;
    /**
     * Continuous interval node.
     */
    public static final int CONTINUOUS_INTERVAL_E_N = 1;
    /**
     * Integer interval node.
     */
    public static final int INTEGER_INTERVAL_E_N = 2;
    /**
     * A labelled node (also used for any node type not listed here).
     */
    public static final int LABELLED_E_N = 3;
     /**
     * Ranked node.
     */
    public static final int RANKED_E_N = 4;
    //--------------------------------------------------------------------------------//
	//    </EXTENDED NODE NODE TYPES>
	//--------------------------------------------------------------------------------//
    
    //--------------------------------------------------------------------------------//
	//    <EDITABLE STATES VALUES>
	//--------------------------------------------------------------------------------//
  
    /**
     * NPT fields are not editable
     */
    public static final int PROBS_NOT_EDITABLE = -1;
    /**
     * NPT fields are editable
     */
    public static final int EDITABLE_NPT = 0;
    
     /**
     * Node Function field editable
     */
    public static final int EDITABLE_NODE_FUNCTION = 1;
    
     /**
     * Partioned parent state expressions are editable 
     */
    public static final int EDITABLE_PARENT_STATE_FUNCTIONS = 2;
    //--------------------------------------------------------------------------------//
	//    </EDITABLE STATES VALUES>
	//--------------------------------------------------------------------------------//
			
    public static final String CURRENT_FUNCTION_STRING = "current";
    public static final String DEFAULT_FUNCTION_STRING = "default";
    
    
    DataSetGrouping savedPriors = null;
    
    /**
     * Flag to mark whether or not this node is an input to other outside model.
     */
    protected boolean connectableInputNode = false;
    /**
     * Flag to mark whether or not this node has received marginals from another model.
     */
    protected boolean inputNodeReceivedMarginals = false;
    /**
     * Flag to mark whether or not this node is an output to other outside model.
     */
    protected boolean connectableOutputNode = false;
    
    /**
     * Target value is scaled so it can be compared with extended states... Target value is only really known within the work module.
     * It's stored here so that it can be retrieved by work.
     */
    protected double targetValue = 0;
    /** 
     * The target value is set in the construction window and there for sometimes user specified (non default).
     */
    protected boolean targetValuePresent = false;
    
    /** 
     * Tells me how the NPT's are populated (manually, via an expression or via a partioned expression).
     */
    protected int functionMode = EDITABLE_NPT;
    
    /** 
     * Tells me wether the NPT was generated correctly based on the current formula.
     */
    protected boolean nptSynchronisedWithFormula = true;
    /**
     * true if the formula has been changed but the NPT has not been recalculated to reflect the change.
     */
    protected boolean nptReCalcRequired = false;
    
    /**
     * the default formula for generating the this node's NPT
     */
    protected ExtendedNodeFunction defaultNodeFunction = null; // the default formula for generating this node's NPT
    /**
     * the current formula for generating this node's NPT
     */
    protected ExtendedNodeFunction currentNodeFunction = null; // a single function for all model partitions
    
  
    /**
     * The modifiable list of ModelParentNodes that are used in the row expression function.
     * ie. These nodes aid in partioning the nodes function -
     * 
     * PHN node - partioned hidden node
     * Used for switcing or in an IF statement etc.
     * 
     * THIS LIST CAN CHANGE ie left/right etc users may try out different group parents to partition CPT.
     * */
    protected String currentParentModelNodeAltId = "";
   /**
     * A constant list of ModelParentNodes that are used in the row expression function.
     * ie. These nodes aid in partioning the nodes function -
     * Default: THIS LIST CANNOT CHANGE DEPENDING ON WHAT THE USER DOES... 
     * */
    protected String defaultParentModelNodeAltId = "";
    // List of the partitioned parent nodes whose state combinations each get their own expression.
    protected List currentPartitionedParentModelNodes = new ArrayList();
    protected List defaultPartitionedParentModelNodes  = new ArrayList();
    
    /*
     * This String stores a comma separated list of the connNodeIds of the partitioned parent model nodes
     */
    protected String currentPartitionedParentModelNodeAltIds = "";
    protected String defaultPartitionedParentModelNodeAltIds = "";
    
    protected List currentPartitionedModelNodeFunctions =  new ArrayList();
    
    protected List defaultPartitionedModelNodeFunctions  = new ArrayList();
    
    /**  
     * A comment text area for the node of this kind. 
     */
    private Notes notes = new Notes();
    

    public Map constantList = new HashMap();
    
    /**
     * Flag to mark whether or when we have an input node then we trigger the number of states to be changed.
     * If true this node will change the input states on the input node.
     * 
     * However, this flag can be manually changed by the user.
     */
    private boolean changeStatesOnInputNodeIfRequired = false;
   
    //--------------------------------------------------------------------------------//
	//   <NODE AND STATE BASED ACTION METHODS> 
    /**
     * Constant array with all the concrete node (node classes that can actually be instantiated).
     */
    private static final Class[] CONCRETE_NODE_TYPES = {
    	LabelledEN.class, BooleanEN.class,
    	ContinuousIntervalEN.class, RankedEN.class, IntegerIntervalEN.class, DiscreteRealEN.class,
    };
    /**
     * Constant array that is in 1 to 1 cotact with the concrte node types
     */
    private static final String[] CONCRETE_NODE_TYPE_NAMES = {
    	"Labelled", "Boolean",
    	"Continuous Interval", "Ranked", "Integer Interval", "Discrete Real",
    };
    /**
     * A list of all the node types that will be recognised in the simulation module.
     */
    private static final Class[] SIM_NODE_TYPES = {
    	ContinuousIntervalEN.class, IntegerIntervalEN.class,
    };
    /**
     * A list of all the names associated with above node types recognised by the simulator.
     */
    private static final String[] SIM_NODE_TYPE_NAMES = {
    	"Continuous Interval", "Integer Interval",
    };
    
    private boolean inputNodeRecivedMarginalsAsEvidence = false;
    private DataSet inputNodeRecivedMarginalsAsEvidenceDS = null;
    
    private VariableList expressionVariables = new VariableList();
    
    /**
     * The ExtendedBN owning this node while a message passing event is being acted on.
     */
    private ExtendedBN ebnForMessagePassEvent = null;
    
    public boolean hasObservation = false;
    
    private boolean nodeMerged = false;
    
    public int mid = -1;
    
    /**
     * New nodes are visible, answerable and reportable, with id -1 and no network until one is
     * assigned.
     */
    public ExtendedNode() {
    	id = -1;
    	answerable = true;
    	visible = true;
    	reportable = true;
    	connBn = null;
    	connNodeId = "";
    	name = null;
    	extendedNodeEventGenerator = new ExtendedNodeEventGenerator(this);
    	extendedStates = new ArrayList<ExtendedState>();
    	colorSet = new ColorSet(this);
    }
    
    public ExtendedNode(NameDescription name, CoreBN connBn) throws ExtendedBNException {
    	this();
    	this.name = name;
    	this.connBn = connBn;
    }
    
    public ExtendedNode(NameDescription name, String connNodeId, CoreBN connBn) throws ExtendedBNException {
    	this();
    	this.name = name;
    	this.connNodeId = connNodeId;
    	this.connBn = connBn;
    	try {
    		// Only the capacity is taken from the core node's state count; the list stays empty. A
    		// failed lookup is wrapped in ExtendedBNException.
    		String[] states = this.connBn.getStates(connNodeId);
    		extendedStates = new ArrayList<ExtendedState>(states.length);
    	}
    	catch (Exception e) {
    		throw new ExtendedBNException(e);
    	}
    }
    
    public boolean getNodeMerged() {
    	return nodeMerged;
    }
    
    public void setNodeMerged(boolean merged) {
    	nodeMerged = merged;
    }
    
    public static String[] getConcreteNodeTypeNames() {
    	return CONCRETE_NODE_TYPE_NAMES;
    }
    public static Class getConcreteNodeType(String name) {
    	// The names and classes arrays are parallel. Index i in one matches index i in the other,
    	// so both must be edited together.
    	for (int i = 0 ; i < CONCRETE_NODE_TYPE_NAMES.length ; i++) {
    		if (CONCRETE_NODE_TYPE_NAMES[i].equals(name)) {
    			return CONCRETE_NODE_TYPES[i];
    		}
    	}
    	return null;
    }
    
    public static String[] getSimNodeTypeNames() {
    	return SIM_NODE_TYPE_NAMES;
    }
    public static Class getSimNodeType(String name) {
    	for (int i = 0 ; i < SIM_NODE_TYPE_NAMES.length ; i++) {
    		if (SIM_NODE_TYPE_NAMES[i].equals(name)) {
    			return SIM_NODE_TYPES[i];
    		}
    	}
    	return null;
    }
    
    public static String getSimNodeName(Class type) {
    	for (int i = 0 ; i < SIM_NODE_TYPES.length ; i++) {
    		if (SIM_NODE_TYPES[i].equals(type)) {
    			return SIM_NODE_TYPE_NAMES[i];
    		}
    	}
    	return null;
    }
    
    public static String getConcreteNodeName(Class type) {
    	for (int i = 0 ; i < CONCRETE_NODE_TYPES.length ; i++) {
    		if (CONCRETE_NODE_TYPES[i].equals(type)) {
    			return CONCRETE_NODE_TYPE_NAMES[i];
    		}
    	}
    	return null;
    }
    
    /**
     * Ranked nodes are ContinuousEN too but are excluded here.
     */
    public static boolean isRealContinuous(ExtendedNode enode) {
    	return enode instanceof ContinuousEN && !(enode instanceof RankedEN);
    }
    
    public static boolean isLabelledOrBoolean(ExtendedNode enode) {
    	return enode instanceof BooleanEN || enode instanceof LabelledEN;
    }
    
	/**
	 * Method for updating the function type of a node based on it's parentnodes.
	 * 
	 * @param connBn
	 * @param connNodeId
	 * @throws ExtendedBNException 
	 */
	protected void updateFunctionType( CoreBN connBn, String connNodeId ) throws ExtendedBNException {
		try {
			String[] parentIds = new String[0];
			parentIds = connBn.getParentIds( connNodeId );
			// No parents gives a manual table. A single parent on a numerical node gives
			// per-parent-state expressions. Anything else gives one expression.
			if ( parentIds.length < 1 ) {
				// set this node as and NPT function mode
				setFunctionMode( EDITABLE_NPT );
			}
			else if ( parentIds.length == 1 && this instanceof NumericalEN ) {
				// set this node to the parent state partioned function mode
				setFunctionMode( EDITABLE_PARENT_STATE_FUNCTIONS );
			}
			else {
				// set this node to the node function mode
				setFunctionMode( EDITABLE_NODE_FUNCTION );
			}
		}
		catch ( CoreBNException e ) {
			throw new ExtendedBNException( e );
		}
	}
	
	/**
	 * Add a parent node to this extended node.
	 * 
	 * @pre parentNode is in ExtendedBN.
	 * @param parentNode An extendedNode from the model to form the CPT from.
	 * @throws ExtendedBNException
	 */
	public void addParent( ExtendedNode parentNode )
	throws ExtendedBNException {
		try {
			if (connBn == null)
				extendedNodeEventGenerator.fireExtendedNodeConnBNNotFound(this);
			
			// Warn the user if this will jeopardise the size of the model / program.
			String[] parentIds = connBn.getParentIds( connNodeId );
				// only warning if not a dynamically discretised node 
			boolean notDDnode = true;
			if ( this instanceof BooleanEN || 
					this instanceof LabelledEN || 
					this instanceof RankedEN ||
					this instanceof DiscreteRealEN){
				notDDnode = true;
			}
			// is a continous variable and is DND node
				else if (((ContinuousEN)this).isDynamicallyDiscretisable()) {
					notDDnode = false;
				}
				// warning
			if ( parentIds.length >= MAX_NUMBER_OF_PARENTS_BEFORE_WARNING && notDDnode  ) {
				String msg =
					"You are creating a table with a very large number of entries. " +
					"As it will be infeasible to complete the table manually, " +
					"if you wish to continue please note that the NPT should either be specified as an expression or " +
					"learnt from data.";
				
				msg = JOptionMessageHandler.wrapHTMLMessage(msg,350);
				extendedNodeEventGenerator.fireExtendedNodeParentCountReached(this,msg);
			}
	
			// use the parent ExtendedNode safe name to link to from the coreBN
			// true as we want to reset the npt
			connBn.createNodeRelationship( parentNode.connNodeId, connNodeId, true );
			// whenever more nodes are added to the parentnodes the npt must be recalculated.
			setNptReCalcRequired( true );
			// The input node is no longer considered to hold received marginals once its parents
			// change.
			setInputNodeReceivedMarginals(false);
		}
		catch ( CoreBNNodeNotFoundException e ) {
			throw new ExtendedBNException( e );
		}		
		catch ( CoreBNException e ) {
			throw new ExtendedBNException( e );
		}
	}
	
	/**
	 * Add a child node to this extended node,
	 * this fires a nodeChanged from this node.
	 * 
	 * @pre childNode is in ExtendedBN.
	 * @param childNode An extendedNode from the model that will be dependent on this one.
	 * @return true if the link was created
     * @throws ExtendedBNException 
	 * 
	 */
	public boolean addChild( ExtendedNode childNode )
	throws ExtendedBNException {
		try {
			// make sure we never link to an "Input" node
			if ( childNode.isConnectableInputNode() ) {
				return false; // failed to add child
			}
			
			if (connBn == null)
				extendedNodeEventGenerator.fireExtendedNodeConnBNNotFound(this);
			
			// Warn the user if this will jeopardise the size of the model / program.
			String[] parentIds = connBn.getParentIds( childNode.connNodeId );
			// only warning if not Discrete node.
			boolean notDDnode = true;
			// is a continous variable
			if (childNode instanceof ContinuousEN) {
				// is a DND node
				if (((ContinuousEN)childNode).isDynamicallyDiscretisable()) {
					notDDnode = false;
				}
			}
			// warning
			if ( parentIds.length >= MAX_NUMBER_OF_PARENTS_BEFORE_WARNING && notDDnode ) {
				String msg =
					"You are creating a table with a very large number of entries. " +
					"As it will be infeasible to complete the table manually, " +
					"if you wish to continue please note that the NPT should either be specified as an expression or " +
					"learnt from data.";
				
				msg = JOptionMessageHandler.wrapHTMLMessage(msg,350);
				extendedNodeEventGenerator.fireExtendedNodeParentCountReached(childNode,msg);
			}
			// check to see if we need to give the child node a formula.
			// (as DND node default function not set yet!).
			boolean need_function_correction = false;
			// A continuous dynamically discretised parent needs the child to have an expression. A
			// missing or empty one is replaced below.
			if ( ( childNode.getCurrentNodeFunction() == null || childNode.getCurrentNodeFunction().getParameters().isEmpty()) 
				&& 
			    ( this instanceof ContinuousEN && 
			      ((ContinuousEN)this).isDynamicallyDiscretisable()) )  {
				need_function_correction = true;
			}
			// Binary factorisation turns the automatic formula off.
			if (Model.BINARY_FACTORIZATION) {
				need_function_correction = false;
			}
			
			boolean created = true;
			// Linking to a dynamically discretised child skips the table reset; its formula is set
			// below instead.
			if ( notDDnode )
				created = connBn.createNodeRelationship( connNodeId, childNode.connNodeId, true );
			else { // creates a uniform NPT for the DND node, the formula is set below
				created = connBn.createNodeRelationship( connNodeId, childNode.connNodeId, false );
				}
			
			// return if this did not create a node relationship 
			if (!created)
				return created;
			// Try and stop loops and cycles
			connBn.makeEdgeList();
			// The DAG check runs only in GUI mode. Loops are always checked.
			boolean dag = true;
			if ( Environment.isGuiMode() )
				dag = connBn.isDAG(); // We only do this check in GUI mode so that there isn't too much repeated checking.
			boolean loop = connBn.hasLoops(); 
			if ( dag && !loop && created ) { // this is a good linkage 
				// Only an accepted link marks the child's NPT as stale.
				childNode.setNptReCalcRequired( true );
				
				//whenever more nodes are added to the parentnodes the input node will no longer be an edge node
				if (childNode.isConnectableInputNode())
					childNode.setConnectableInputNode(false);
				
				// JUST FIRE ONE NODE CHANGE EVENT!
				List eventAttributes = new ArrayList();
				eventAttributes.add( childNode );
				extendedNodeEventGenerator.fireNodeChanged( this, 5, eventAttributes );
			
				// do we also need to correct the newly added child ?
				if ( need_function_correction ) { 
					ArrayList<String> function_params = new ArrayList<String>();
					if (childNode instanceof RankedEN) {
						// Ranked children get TNormal with the parameters 0.5, 1, 0 and 1.
						function_params.add("0.5");
						function_params.add("1");
						function_params.add("0");
						function_params.add("1");
						childNode.setCurrentNodeFunction(new ExtendedNodeFunction("TNormal",
                            function_params));
						return true;
					}
					// a basic comparison on this node choosing between the child's first two states
						String expr = "if("+connNodeId+"<0,";
					 	expr +=  "\""+childNode.getExtendedState(0).getName().getShortDescription()+ "\",";
					 	expr +=  "\""+childNode.getExtendedState(1).getName().getShortDescription()+ "\")";
					 	function_params.add(expr);
						childNode.setCurrentNodeFunction(new ExtendedNodeFunction("Arithmetic",
                            function_params));
				}
				return true;
			}
			else {
				// A link that would create a cycle or loop is undone at once, so the core network
				// stays acyclic.
				connBn.removeRelationship( connNodeId, childNode.connNodeId );
				return false;
			}												
		}
		catch ( CoreBNNodeNotFoundException e ) {
			throw new ExtendedBNException( e );
		}		
		catch ( CoreBNException e ) {
			throw new ExtendedBNException( e );
		}
	}
	
	/**
	 * Adds an expression variable.
	 * 
	 * @param name
	 * @param defaultValue
	 * @param isEditable
	 * @throws ExtendedBNException
	 */
	public Variable addExpressionVariable( String name, double defaultValue, boolean isEditable )
        throws ExtendedBNException {
		try {
			Variable added = expressionVariables.addVariable( name, defaultValue, isEditable );
			extendedNodeEventGenerator.fireExtendedNodeVariableAdded(this, added);
			return added;
		}
		catch ( MinervaVariableException mve ) {
			throw new ExtendedBNException( mve.getMessage(), mve );
		}
	}
	
	/**
	 * Removes an expression Variable and fires a variable removed event.
	 * 
	 * @param v
	 * @throws ExtendedBNException
	 */
	public void removeExpressionVariable( Variable v )
	throws ExtendedBNException {
		try {
			expressionVariables.removeVariable( v );
			// if was in use the NPT has to be recalculated.
			updateExpression( v.getName(), new Double(v.getDefaultValue()).toString() ,true);
			extendedNodeEventGenerator.fireExtendedNodeVariableRemoved( this, v );
		}
		catch ( MinervaVariableException mve ) {
			throw new ExtendedBNException( mve.getMessage(), mve );
		}
	}
	
	/**
	 * Updates an expression variable and fires nodeChangeEvent.
	 * 
	 * @param v
	 * @param newName
	 * @param newDefaultValue
	 * @throws ExtendedBNException
	 */
	public void updateExpressionVariable( Variable v, String newName, double newDefaultValue )
    throws ExtendedBNException {
		try {
			List parameters = new ArrayList();
			parameters.add(v);
			parameters.add(v.getName());
			String oldName = v.getName();
			double oldDefault = v.getDefaultValue();
			// Nothing happens, and no event fires, when both name and default are unchanged.
			if (!oldName.equals(newName) || oldDefault!=newDefaultValue) {
				
				expressionVariables.updateVariable( v, newName, newDefaultValue );
				// A rename rewrites every expression but does not flag a recalculation, because
				// the meaning is unchanged.
				if (!oldName.equals(newName))
					updateExpression( oldName, newName, false ); // replace old name by new: no reset of NPT
				// A new default value only matters, and only forces a recalculation, if the
				// current expression uses the variable.
				if (oldDefault!=newDefaultValue && usedInCurrentExpression(newName)) // new default value: if used, reset NPT.
					setNptReCalcRequired(true);
				extendedNodeEventGenerator.fireNodeChanged( this, 0, parameters );
			}
		}
		catch ( MinervaVariableException mve ) {
			throw new ExtendedBNException( mve.getMessage(), mve );
		}
	}
	
	private void regenerateNPTsForNonDDchildren(ExtendedNodeEvent ene ) throws ExtendedBNException, NPTGeneratorInsufficientStateRangeException, NPTGeneratorException, MinervaRangeException  {
		ExtendedNode outputnode = (ExtendedNode) ene.getSource();
		List childrenNodes = ebnForMessagePassEvent.getChildNodes(this);
		for (int i = 0 ; i < childrenNodes.size() ; i++) {
			ExtendedNode child = (ExtendedNode) childrenNodes.get(i);
			//check for DD node recalc of NPT.
			boolean recalculateNPT = true;
			   // is a continous variable
			if (child instanceof ContinuousEN) {
				ContinuousEN continous_en = (ContinuousEN) child;
				// is a DND node
				if (continous_en.isDynamicallyDiscretisable()) {
					recalculateNPT = false;
				}
			}
			if (recalculateNPT) {
				ebnForMessagePassEvent.regenerateNPT(child);
			}
		}
	}
	
	/**
	 * Replace any whole-word occurance of current with replace in all the expressions of this node.
	 * 
	 * @param current
	 * @param replace
	 * @param setReCalcFlag if true, flag the NPT for recalculation when an expression in use changed
	 */
	private void updateExpression(String current, String replace, boolean setReCalcFlag) {
		// currentNodeFunction
		if ( currentNodeFunction != null ) {
			List paramList = currentNodeFunction.getParametersWithFormatting();
			boolean res = updateParameterList( paramList, current, replace );
			// Only the function set that drives the current mode can flag a recalculation. The
			// default copies are updated silently.
			if (functionMode == EDITABLE_NODE_FUNCTION && res && setReCalcFlag) setNptReCalcRequired( true );
		}
		// defaultNodeFunction
		if ( defaultNodeFunction != null ) {
			List paramList = defaultNodeFunction.getParametersWithFormatting();
			updateParameterList( paramList, current, replace );
		}
		// currentPartitionedModelNodeFunctions
		if ( currentPartitionedModelNodeFunctions != null ) {
			boolean anyChnages = false;
			Iterator k = currentPartitionedModelNodeFunctions.iterator();
			while ( k.hasNext() ) {	
				ExtendedNodeFunction curEXNFun =  (ExtendedNodeFunction)k.next();
				boolean res = updateParameterList (curEXNFun.getParametersWithFormatting(), current, replace );
				if (res)
					anyChnages = true;
			}
			if (functionMode == EDITABLE_PARENT_STATE_FUNCTIONS && anyChnages && setReCalcFlag) setNptReCalcRequired( true );
		}
		// defaultPartitionedModelNodeFunctions
		if ( defaultPartitionedModelNodeFunctions != null ) {
			Iterator k = defaultPartitionedModelNodeFunctions.iterator();
			while ( k.hasNext() ) {	
				ExtendedNodeFunction curEXNFun =  (ExtendedNodeFunction)k.next();
				updateParameterList (curEXNFun.getParametersWithFormatting(), current, replace );
			}
		}
	}
	
	private boolean updateParameterList(List paramList, String current, String replace) {
		boolean changed = false;
		for (int i = 0 ; i < paramList.size() ; i++) {
			// Each parameter is replaced in place, so list order and size stay the same.
			String before = (String) paramList.remove(i);
			String after = TextHelper.replaceIfWholeWord(before, current, replace);
			paramList.add(i, after);
			if (!after.equals(before)) changed = true;
		}
		return changed;
	}
	
	public boolean usedInCurrentExpression(String s) {
		// Only the expressions of the active mode are searched, as whole words.
		if (functionMode == EDITABLE_NODE_FUNCTION && currentNodeFunction != null) {
			List params = currentNodeFunction.getParametersWithFormatting();
			for (int i = 0 ; i < params.size() ; i++) {
				String cur = (String) params.get(i);
				if (TextHelper.indexOfWholeWord(cur,s)!= -1) return true;
			}
		} else if (functionMode == EDITABLE_PARENT_STATE_FUNCTIONS && currentPartitionedModelNodeFunctions != null) {
			for (int i = 0 ; i < currentPartitionedModelNodeFunctions.size() ; i++) {
				ExtendedNodeFunction enf = (ExtendedNodeFunction) currentPartitionedModelNodeFunctions.get(i);
				List params = enf.getParameters();
				for (int j = 0 ; j < params.size() ; j++) {
					String cur = (String) params.get(j);
					if (TextHelper.indexOfWholeWord(cur,s)!=-1) return true;
				}
			}
			
		}
		return false;
	}
	
	/**
	 * Used by CoreBN to identify nodeEvents  when nodes are replicated.
	 */
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
    /**
     * A new ColorSet object is assigned rather than just null so that getColorSet doesn't have to deal with that case.
     */
	private ColorSet colorSet;
    
	public ColorSet getColorSet() {
		return colorSet;
	}
	
	/**
	 * Used in GUI to replicate and create nodes.
	 */
	public NameDescription getName() {
		return name;
	}
	public void setName(NameDescription name) {
		this.name = name;
		extendedNodeEventGenerator.fireNodeChanged(this, 1, null);
	}
	/**
	 * The id of the node to which this must be linked to on the corebn.
	 */
	public String getConnNodeId() {
		return connNodeId;
	}
	
	/**
	 * Set the connNodeID. This has an impact on the CoreBN.
	 * 
	 * @param newConnNodeId
	 * @throws CoreBNNodeNotFoundException
	 * @throws ExtendedBNException
	 */
	public void updateConnNodeId(String newConnNodeId)
	throws CoreBNNodeNotFoundException, ExtendedBNException {
		String currentConnNodeId = connNodeId;
		
		if (connBn == null)
			extendedNodeEventGenerator.fireExtendedNodeConnBNNotFound(this);
		
		// An empty id is rejected before the core network is touched.
		if (newConnNodeId.isEmpty())
			throw new ExtendedBNException("A null identifier cannot be set on this node");
		
		// The core network renames the node. A false result means the new id is already taken, and
		// the local id is left unchanged.
		boolean changed = connBn.updateNodeAltId(currentConnNodeId, newConnNodeId, 
                                                 getConnBn().getNodeWithAltId(currentConnNodeId).getNodeID());
		
		if (changed) {
			connNodeId = newConnNodeId;
			// After the rename, the core node is rebound to this node as its NPT owner.
			attachToConnNode();
			extendedNodeEventGenerator.fireExtendedNodeConnNodeIdChanged(this,currentConnNodeId, newConnNodeId);
		} else
			throw new ExtendedBNException("The identifier " + newConnNodeId + " could not be set on this node: "
                +getName().getShortDescription()+" as the name is already used in this Bayesian network.");
	}
	
	public void setConnNodeId( String connNodeId ) {
		this.connNodeId = connNodeId;
		attachToConnNode();
	}

	/**
	 * Sets the back-reference from the connected CoreBNNode to this node as NPT owner.
	 */
	private void attachToConnNode() {
		try {
			// Rebinding is skipped quietly while there is no network or id. Any failure is only
			// logged, so the setters that call it never throw.
			if (connBn == null || connNodeId == null || connNodeId.isEmpty()) return;
			CoreBNNode cn = connBn.getNodeWithAltId(connNodeId);
			if (cn != null) cn.setNptOwner(this);
		} catch (Throwable t) { Logger.printThrowableIfDebug(t); }
	}

	/**
	 * Attaches a reference to the owning ExtendedBN, used by {@link #nptNeverMaterialised()},
	 * and re-attaches this node to its CoreBNNode.
	 */
	public void bindNptOwner( ExtendedBN ebn ) { nptOwnerBN = ebn; attachToConnNode(); }

	/**
	 * Returns true if this node's exact NPT is never needed: always for dynamically discretised
	 * nodes, otherwise as decided by {@link FactorisationEligibility} for the owning network
	 * (false if there is no owning network or on any error).
	 */
	public boolean nptNeverMaterialised() {
		try {
			// DND node - always honour the override
			if (this instanceof ContinuousEN && ((ContinuousEN) this).isDynamicallyDiscretisable()) {
				return true;
			}
			// Without an owning network the answer is always false.
			if (nptOwnerBN == null) return false;
			return FactorisationEligibility.nptNeverMaterialised(nptOwnerBN, this);
		} catch (Throwable t) { Logger.printThrowableIfDebug(t); return false; }
	}
    

    /** the owning ExtendedBN, set via {@link #bindNptOwner}. */
    private transient ExtendedBN nptOwnerBN;
	
	public boolean getVisible(){
		return visible;
	}
	
	public void setVisible(boolean visible){
		this.visible = visible;
		extendedNodeEventGenerator.fireExtendedNodeVisibleAttributeChanged( this, visible );
	}
	
	public boolean getReportable(){
		return reportable;
	}
	
	public void setReportable(boolean reportable){
		this.reportable = reportable;
	}
	
	public double getTargetValue(){
		return targetValue;
	}
	public void setTargetValue(double targetValue){
		this.targetValue = targetValue;
	}	
	
	public boolean getAnswerable(){
		return answerable;
	}
	
	public void setAnswerable(boolean answerable){
		this.answerable = answerable;
	}
	
	public boolean isConnectableInputNode() {
		return connectableInputNode;
	}
	
	public void setConnectableInputNode(boolean connectableInputNode) throws ExtendedBNException {
		if (connectableInputNode && hasParents())
			throw new ExtendedBNException(getName().getShortDescription()+" is a child node. Nodes cannot be child nodes and input nodes.");
		this.connectableInputNode = connectableInputNode;
		extendedNodeEventGenerator.fireExtendedNodeAttributeChanged( this, 0);
	}
	
	public boolean isConnectableOutputNode() {
		return connectableOutputNode;
	}
	
	public void setConnectableOutputNode(boolean connectableOutputNode) {
		this.connectableOutputNode = connectableOutputNode;
		extendedNodeEventGenerator.fireExtendedNodeAttributeChanged( this, 1);
	}
	  
	public boolean hasParents() throws ExtendedBNException {
		try {
			if (connBn.getParentIds( connNodeId ).length >= 1) {
				return true;
			}
			else {
				return false;
			}	
		}
		catch (Exception e) { throw new ExtendedBNException(e); } 
	}
	
	public CoreBN getConnBn() {
		return connBn;
	}
	
	public void setConnBn( CoreBN connBn ) {
		this.connBn = connBn;
		attachToConnNode();
	}

	public ExtendedNodeFunction getDefaultNodeFunction(){
		return defaultNodeFunction;
	}
	
	public void setDefaultNodeFunction( ExtendedNodeFunction defaultNodeFunction ){
		this.defaultNodeFunction = defaultNodeFunction;
	}
	
	public ExtendedNodeFunction getCurrentNodeFunction(){
		return currentNodeFunction;
	}
	
	public void setCurrentNodeFunction( ExtendedNodeFunction currentNodeFunction ){
		this.currentNodeFunction = currentNodeFunction;
		// The first non-null current function also becomes the default, copied and marked as type
		// 0, unless a default already exists.
		if ( defaultNodeFunction == null && currentNodeFunction != null ) {
			// The clone lets the default diverge from later edits to the current function.
			defaultNodeFunction = (ExtendedNodeFunction)currentNodeFunction.clone();
			defaultNodeFunction.setType( 0 );
		}
	}

	public ExtendedNodeFunction getExpression() {
		return currentNodeFunction;
	}
	
	
	public void setExpression(ExtendedNodeFunction expression) {
		functionMode = EDITABLE_NODE_FUNCTION;
		setCurrentNodeFunction(expression);
	}
	
	public List getPartitionedExpressions() {
		return getCurrentPartitionedModelNodeFunctions();
	}
	
	public void setPartitionedExpressions(List expressions) {
		functionMode = EDITABLE_PARENT_STATE_FUNCTIONS;
		setCurrentPartitionedModelNodeFunctions(expressions);
	}
	
	public List getPartitionedExpressionModelNodes() {
		return getCurrentPartitionedParentModelNodes();
	}
	
	public void setPartitionedExpressionModelNodes(List modelNodes) {
		functionMode = EDITABLE_PARENT_STATE_FUNCTIONS;
		setCurrentPartitionedParentModelNodes(modelNodes);
	}
	
	public Notes getNotes() {
		return this.notes;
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
	
	public int getFunctionMode(){
		// set to edit NPT if partitioned expressions are set but no parents are present.
		
		try {
			// only need to check if
			if ( functionMode == EDITABLE_PARENT_STATE_FUNCTIONS ) {
				// Reading the mode can change it: partitioned mode with no parents in the core
				// network falls back to manual NPT editing. Errors are ignored and leave the mode
				// as is.
				String[] parents = connBn.getParentIds( connNodeId );
				if ( parents == null || parents.length <= 0 ) {
					functionMode = EDITABLE_NPT;
				}
			}
		}
		catch ( Exception e ) {
			
		}
		
		return functionMode;
	}
	
	public void setFunctionMode(int functionMode){
		int oldMode = this.functionMode;
		
		this.functionMode = functionMode; 
		if ( this.functionMode == EDITABLE_NODE_FUNCTION ) {
			// Switching to expression mode without a complete expression flags a recalculation.
			if ( 	currentNodeFunction == null || !currentNodeFunction.isFullySpecified()) {
				setNptReCalcRequired( true );
			}
		}
		
		else if ( this.functionMode == EDITABLE_PARENT_STATE_FUNCTIONS ) {
			int combinations = 1;
			if (	currentPartitionedParentModelNodes    == null ||
					currentPartitionedParentModelNodes.size() == 0
			   ) 
			{
				setNptReCalcRequired( true ); // nothing was specified
			}
			else {
				for ( int i = 0 ; i < currentPartitionedParentModelNodes.size() ; i++ ) {
					ExtendedNode tmp = (ExtendedNode) currentPartitionedParentModelNodes.get( i );
					// The number of partition expressions needed is the product of the
					// partitioning parents' state counts. For example, parents with 2 and 3 states
					// need 6 functions.
					combinations = combinations * tmp.getExtendedStates().size();
				}// end combinations
				
				// compare to what we have already
				if ( 
						currentPartitionedModelNodeFunctions  	   == null ||
						currentPartitionedModelNodeFunctions.size() != combinations 
				   ) 
					{
						setNptReCalcRequired( true ); // a function is missing for a partion
					}
				else {
					// check they are all fully set
					for ( int j =0 ; j < combinations ; j++ ) {
						ExtendedNodeFunction enf = (ExtendedNodeFunction) currentPartitionedModelNodeFunctions.get( j );
						if (! enf.isFullySpecified() ) {
							setNptReCalcRequired( true ); // a function is not set
							break;
						}
					}
				}
			}
		}
		// Only fire an event if the function has really changed.
		if (oldMode != functionMode) {
            List arguements = new ArrayList();
            arguements.add(new Integer(oldMode));
            arguements.add(new Integer(functionMode));
			extendedNodeEventGenerator.fireNodeChanged(this, 2, arguements);
		}
	}
		
	public List getNPTPopulationMethodAsString() {
		List returnStrings = new ArrayList();
		if ( functionMode == PROBS_NOT_EDITABLE) returnStrings.add("NPT: uneditable");
		if ( functionMode == EDITABLE_NPT ) returnStrings.add("NPT: Manually defined");
		if ( functionMode == EDITABLE_NODE_FUNCTION ) {
			returnStrings.add("NPT: Expression");
			if ( getCurrentNodeFunction() != null )
			
			returnStrings.add(getCurrentNodeFunction().toString());
		}
		if ( functionMode == EDITABLE_PARENT_STATE_FUNCTIONS ) {
			returnStrings.add("NPT: Partioned Expression");
			for ( int i = 0 ; i < currentPartitionedModelNodeFunctions.size() ; i++ ) {
				ExtendedNodeFunction enf = (ExtendedNodeFunction) currentPartitionedModelNodeFunctions.get( i );
				returnStrings.add(enf.toString());
			}
		}
		return returnStrings; 
	}

    /**
	 * Returns the index of the last state whose numerical value equals the target value,
	 * or the target value itself if there is no such state.
	 * 
     * @return double
	 */
	public double getScaledTargetValue() throws ExtendedBNException {
		double scaledTarget = targetValue;
		// Compares the target against each state's numerical value with exact equality. If several
		// states match, the last one wins. If none match, the raw target is returned, so the
		// result is not always an index.
		for (int i = 0 ; i < extendedStates.size() ; i++) {
			ExtendedState extendedState = extendedStates.get(i);
			if (extendedState.getNumericalValue()==targetValue)
				scaledTarget = i;
		}
		return scaledTarget;
	}
	/**
	 * Returns the extendedStates.
     * @return List
	 */
	public List getExtendedStates() {
		return extendedStates;
	}
	
	/**
	 * Returns an array of the short names of the extendedStates.
     * @return String[]
	 */
	public String[] getExtendedStateShortNames() {
		String[] names = new String[extendedStates.size()];
		for (int i = 0; i < extendedStates.size(); i++) {
			ExtendedState es = extendedStates.get(i);
			names[i] = es.getName().getShortDescription();
		}
		return names;
	}
	
	/**
	 * Return the extended state at the position specified, clamped to the list bounds. Note that the position in extended
	 * states list is NOT necessarily the same as the extended state IDs.
     * @param index
     * @return ExtendedState, or null if there are no states
	 */
	public ExtendedState getExtendedStateAtIndex(int index) {
        //Includes check for input/output index bounds
        if(index<0) index = 0;
        else if(index>=extendedStates.size()) index = extendedStates.size()-1;       
        // The clamp above can leave index -1 on an empty list, so the empty case must return null
        // before the get.
        if (extendedStates.size()==0) return null;
		return extendedStates.get(index);
	}
	
	/**
	 * Return the extended state with the name specified. Note that the position in extended
	 * states list is NOT necessarily the same as the extended state IDs.
     * @param name
     * @return ExtendedState
	 */
	public ExtendedState getExtendedStateWithName(String name) {
		if (extendedStates.size()==0) return null;
		for (int i = 0; i < extendedStates.size(); i++) {
			ExtendedState state = extendedStates.get(i);
			if (state.getName().getShortDescription().equals(name))
				return state;
		}
		return null;
	}
	
	//Non-casesensitive version for convenience
	/**
	 * Return the extended state with the name specified. Note that the position in extended
	 * states list is NOT necessarily the same as the extended state IDs.
     * @param name
     * @return ExtendedState
	 */
	public ExtendedState getExtendedStateWithIgnoreCaseName(String name) {
		if (extendedStates.size()==0) return null;
		for (int i = 0; i < extendedStates.size(); i++) {
			ExtendedState state = extendedStates.get(i);
			if (state.getName().getShortDescription().equalsIgnoreCase(name))
				return state;
		}
		return null;
	}
	
	/**
	 * Return the extended state with the id specified. Note that the position in extended
	 * states list is NOT necessarily the same as the extended state IDs.
     * @param id
     * @return ExtendedState
     * @throws uk.co.weltevik.minerva.model.extendedbn.ExtendedStateNotFoundException
	 */
	public ExtendedState getExtendedState(int id) throws ExtendedStateNotFoundException {
		for (int i= 0; i < extendedStates.size(); i++) {
			ExtendedState es = extendedStates.get(i);
			if (es.getId()==id)
				return es;
		}
		throw new ExtendedStateNotFoundException("The Extended state with ID "+id+" was not found in extendedStates List");
	}
	
    /**
     * Return the extended state with the short description specified (ignoring case).
     * @param shortDesc
     * @return ExtendedState
     * @throws uk.co.weltevik.minerva.model.extendedbn.ExtendedStateNotFoundException
     */
    public ExtendedState getExtendedStateWithShortDesc(String shortDesc) throws ExtendedStateNotFoundException {
        for (int i= 0; i < extendedStates.size(); i++) {
            ExtendedState es = extendedStates.get(i);
            if (es.getName().getShortDescription().equalsIgnoreCase(shortDesc))
                return es;
        }
        // The message reports this node's id, not the description searched for.
        throw new ExtendedStateNotFoundException("The Extended state with ID "+id+" was not found in extendedStates List");
    }
	/**
	 * Add the extended state passed to the end of the list of extended states for this node.
	 * @param extendedState An ExtendedState for this node.
	 * @param autoAssignId If true, then this ExtendedState was created outside of a model and initialised with
	 * a false id. If false then this state was intialised within the current model and needs no new id.
	 */
	public void addExtendedState(ExtendedState extendedState, boolean autoAssignId) {
		addExtendedState(extendedState,autoAssignId,-1);
    }
	
	/**
	 * Add the extended state passed at the position given (-1 for the end) of the list of extended states for this node.
	 * @param extendedState An ExtendedState for this node.
	 * @param autoAssignId If true, then this ExtendedState was created outside of a model and initialised with
	 * a false id. If false then this state was intialised within the current model and needs no new id.
	 */
	public void addExtendedState(ExtendedState extendedState, boolean autoAssignId, int position) {
		if (autoAssignId)
			extendedState.setId(getNextExtendedStateId());
		int before = extendedStates.size();
		// cheap dense-id (accelerator) — see getNextExtendedStateId()
		this.denseStateIds = (position == -1 && denseStateIds == before && extendedState.getId() == before)
				? before + 1 : -1;
		if (position == -1)
		    extendedStates.add(extendedState);
        else
            extendedStates.add(position, extendedState);
		//set listeners to catch nodes name description changed. 
		extendedState.addExtendedStateListener( this );
		
		setInputNodeReceivedMarginals(false);
	}
    
    public abstract ExtendedState createNewExtendedState(int possibleStateId)
        throws ExtendedNodeMethodNotSupportedException, ExtendedBNException;
    
    /**
     * Implemented in node classes to assign the most appropriate default extended states to new nodes.
     * 
     * @throws ExtendedStateException 
     */
    public abstract void configureDefaultExtendedStates() throws ExtendedStateException;
	
	/**
	 * Set the extended states for this node. <B>For Replication Purposes.</B>
	 * 
	 * @param extendedStates A List of ExtendedStates.
	 * @param autoAssignIds If true, then these ExtendedStates were created
	 * outside of a model and initialised with a false id's. If false then these states
	 * were intialised within the current model and need no new ids.
	 */
	public void setExtendedStates(List extendedStates, boolean autoAssignIds) {
		this.extendedStates = new ArrayList();
		if (extendedStates!=null) {
            for (int i = 0; i < extendedStates.size(); i++) {
                ExtendedState an = (ExtendedState) extendedStates.get(i);
                addExtendedState(an, autoAssignIds);
                // addExtendedState also registers this node as a listener on each state.
                an.addExtendedStateListener(this);
            }
        }
	}

    /**
     * This method removes the extended state with the id specified from the extended states list and all the associated NPT
     * information from the CoreBN.
     *
     * @param extendedStateId is the id of the extended state to remove.
     *
     * @returns int the extended state position that was removed
     */
    public int removeExtendedState(int extendedStateId) throws ExtendedNodeMethodNotSupportedException,
        ExtendedBNException {
        // find and remove the state and its listener
        boolean removed = false;
        ExtendedState removedState = null;
        int i = -1;
        for (i = 0; i < extendedStates.size(); i++) {
            removedState = extendedStates.get(i);
            if (removedState.getId()==extendedStateId) {
                extendedStates.remove(i);
                // Removing a state from the middle leaves a gap in the ids, so the fast path must
                // not be trusted until the list is empty again.
                denseStateIds = -1;                  // removal invalidates the dense-id accelerator
                removedState.removeExtendedStateListener( this );
                removed = true;
                break;
            }
        }
        if (!removed)
            throw new ExtendedStateNotFoundException("The Extended state with Id "+extendedStateId+" was not found in extendedStates List");
        // all the extended states above this one have to have their position reduced by 1.
        for (int j = i; j < extendedStates.size() ; j++) {
            ExtendedState extendedState = extendedStates.get(j);
            extendedState.setConnStateIndex(extendedState.getConnStateIndex() - 1);
        }
        if (connBn == null)
            extendedNodeEventGenerator.fireExtendedNodeConnBNNotFound(this);
        try {
            // The removed state still holds its own index, which is the core position to delete.
            int connectedStateIndex = removedState.getConnStateIndex();
            CoreBNNode node = connBn.getNodeWithAltId(connNodeId);
            connBn.removeState(node, connectedStateIndex);
        }
        catch (CoreBNNodeNotFoundException e) { throw new ExtendedBNException(e); }
        catch (CoreBNException e) { throw new ExtendedBNException(e); }
        extendedNodeEventGenerator.fireExtendedStateRemoved( this, i );
        setInputNodeReceivedMarginals(false);
        // Returns the list position the state was removed from, not its id.
        return i;
    }
	    
    /**
     * This method will enter hard evidence for the state specified. For
     * example, 'Yes' state for a binary Yes No node.
     *
     * @param stateId
     * @param propagate
     * @throws uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException
     */
	public void enterHardEvidence( int stateId, boolean propagate)
	throws ExtendedBNException {
		ExtendedState es = getExtendedState( stateId ); 
		int connStateIndex = es.getConnStateIndex();
		if (connBn == null)
			extendedNodeEventGenerator.fireExtendedNodeConnBNNotFound(this);
		try {
			// Evidence in a zero-probability state is reported through an event instead of being
			// thrown.
			connBn.enterStrongEvidence( connNodeId, connStateIndex, false );
		} 
		catch (CoreBNException cbne) {
			cbne.printStackTrace(Logger.err());
		}
		catch (CoreBNInconsistentEvidenceException e) {
			String errorText = getName()+" cannot except strong evidence on "+es.getName()+";  Already a Zero State.\nThe states of this node are: \n";
			DataSet ds = getMarginals();
			List dp = ds.getDataPoints();
			for (int i = 0 ; i < dp.size() ; i++) {
				DataPoint dataPoint = (DataPoint) dp.get(i);
				errorText += dataPoint.getLabel()+":\t"+dataPoint.getValue();
			}
		    extendedNodeEventGenerator.fireExtendedNodeInconsistentEvidenceEntered(this, errorText);
		}
	}
	
    /**
     * Enter soft/likelihood evidence for this node.
     *
     * @param distribution
     * @param propagate
     */
	public void enterDistributionOfEvidence( DataSet distribution, boolean propagate )
    throws ExtendedBNException {
		enterDistributionOfEvidence( distribution, propagate, null);
	}
	
    /**
     * Enter soft/likelihood evidence for this node. Each data point's connObjectId is the id of the state it belongs to.
     *
     * @param distribution
     * @param propagate
     * @param datasetToShow
     */
    public void enterDistributionOfEvidence( DataSet distribution, boolean propagate, DataSet datasetToShow )
        throws ExtendedBNException {
        List evidence = distribution.getDataPoints();
        double[] dist = new double[getExtendedStates().size()];
        for (int i = 0; i < dist.length; i++)
            dist[i] = 0;
        for (int i = 0; i < evidence.size(); i++) {
            DataPoint dp = (DataPoint) evidence.get(i);
            ExtendedState es = getExtendedState(dp.getConnObjectId());
            // The evidence vector is indexed by each state's position in the core node. States
            // missing from the data set get 0.
            dist[es.getConnStateIndex()] = dp.getValue();
        }
        if (connBn == null)
            extendedNodeEventGenerator.fireExtendedNodeConnBNNotFound(this);
        try {
            connBn.enterSoftEvidence(getConnNodeId(), dist, false);
        } catch (CoreBNException cbne) {
            String errorText = getName()+" cannot except distributed evidence as one or more states are Zero."+
                "\nThe states of this node are: \n";
            DataSet ds = getMarginals();
            List dp = ds.getDataPoints();
            for (int i = 0 ; i < dp.size() ; i++) {
                DataPoint dataPoint = (DataPoint) dp.get(i);
                errorText += "\n"+dataPoint.getLabel()+":\t"+dataPoint.getValue();
            }
            extendedNodeEventGenerator.fireExtendedNodeInconsistentEvidenceEntered(this, errorText);
        } catch (Exception e) {
            throw new ExtendedBNException(e);
        }
    }
	
    /**
     * Return the marginals as doubles, or null if they are not available.
     *
     * @return double[]
     *
     * @throws uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException
     */
	public double[] getMarginalsAsDoubles() throws ExtendedBNException {
        // No marginals are offered while NPT generation has failed.
        if (nptGenerationFailed) return null;
		try {
            // This variant never compiles; an uncompiled network gives null.
            if ((connBn == null) || !connBn.isCompiled()) return null;
			float[] margs = connBn.getMarginals( connNodeId );
			if (margs == null) return null;
			double[] result = new double[margs.length];
			for (int i = 0; i < margs.length; i++)
				result[i] = margs[i];
			return result;
		}
		catch (Exception e) { throw new ExtendedBNException(e); }
	}

    /**
	 * Return the probability data points using the NPT  i.e. may have been changed by evidence or computed .
	 * @return DataSet
	 *
     * @throws uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException
	 */
	public DataSet getMarginals() throws ExtendedBNException {
        if (nptGenerationFailed) return null;
		DataSet dataset = new DataSet();
		try {
			float[] margs = new float[extendedStates.size()];
			if (connBn == null)
				extendedNodeEventGenerator.fireExtendedNodeConnBNNotFound(this);
			// This variant compiles on demand before reading marginals.
			if (!connBn.isCompiled()) {
				connBn.compile();
			}
			margs = connBn.getMarginals( connNodeId );

			dataset.setName( new NameDescription( name.getShortDescription(), name.getLongDescription()) );
			dataset.setConnObjectId(getId());

			for (int i = 0; i < extendedStates.size(); i++) {
				ExtendedState es = extendedStates.get(i);
				// Marginals are paired with states by list position, so the core state order must
				// match extendedStates.
				DataPoint dp = createDataPointFromExtendedState(es, margs[i]);
				dataset.addDataPoint(dp);
			}
		}
		catch (CoreBNException e) {
			throw new ExtendedBNException(e);
        }
		catch (Exception e) {
			throw new ExtendedBNException(e);
		}
		return dataset;
	}
	
	public String toString() {
		return name.getShortDescription();
	}
	
	/**
	 * Replaces the states of this node by copies of the states of the given node.
	 * 
	 * @param states2copyNode
	 * @throws ExtendedBNException
	 */
	public void replicateNodeStates(ExtendedNode states2copyNode) 
	throws ExtendedBNException {
		List states = states2copyNode.getExtendedStates();
		DataSet ds = new DataSet();
		for( int j= 0 ;  j < states.size() ; j ++) {
			ExtendedState exs = (ExtendedState)states.get(j);
			Range r = exs.getRange();
			NameDescription nd = exs.getName();
			IntervalDataPoint dp = new IntervalDataPoint();
			if (nd != null) {
				dp.setLabel(nd.getShortDescription());
			}
			dp.setValue(exs.getNumericalValue());
			
			if (r != null) {
				dp.setIntervalLowerBound(r.getLowerBound());
				dp.setIntervalUpperBound(r.getUpperBound());
			}
			ds.addDataPoint(dp);
		}// end for states
		
		createExtendedStates(ds);
		// now set all of the state ids of this node,
		// so that they are exactly like the node we are copying from.
		for ( int i = 0 ; i < extendedStates.size() ; i++ ) {
			ExtendedState estate = extendedStates.get( i );
			estate.setId( ((ExtendedState)states.get( i )).getId() );
		}
		setInputNodeReceivedMarginals(false);
	}
	
    /**
     * Used for discretising nodes (not just ranked/rank node), where users may wish to set their own value properties.
     * 
     * @param es
     * @param value
     * @return DataPoint
     * @throws ExtendedBNException 
     */
	protected DataPoint createDataPointFromExtendedState( ExtendedState es, double value ) 
	throws ExtendedBNException, ExtendedBNException {
		return new DataPoint(es.getName().getShortDescription(), value, es.getId());
	}
	
    /**
     * Fire a marginal changed event.
     * @throws uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException
     */
    public void fireMarginalsChangedEvent() throws ExtendedBNException {
        extendedNodeEventGenerator.fireExtendedNodeMarginalsChanged(this);
    }
	
	/**
	 * Sets up how this node acts when it receives a marginalsChangeEvent.
	 *
     * @throws uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException
	 */
    public void setupActionForMarginalsChangedEvent(int noOfPassesAllowed, boolean forceSetOfNPT, boolean savePrior, boolean changeStatesOnInputNodeIfRequired, boolean forceExpressionVChange, ExtendedBN ownerBN) throws ExtendedBNException {
		forceExpressionVariablesChange = forceExpressionVChange;
		actOnMarginalsChangedEvent = noOfPassesAllowed;
		forceMarginalChangedEventAsNewNPT = forceSetOfNPT;
		this.changeStatesOnInputNodeIfRequired = changeStatesOnInputNodeIfRequired;
		// The owning network is kept only for the message passing passes; it is set back to null
		// when the countdown ends.
		ebnForMessagePassEvent = ownerBN;
		if (savePrior)
			savePrior();
	}
	
	/**
	 * <p>Saves the current marginals.  A first call to this method copies the current marginals as
	 * the initial marginals, which become the first entry in the {@link #getSavedPriors saved priors}.</p>
	 *
	 * @throws ExtendedBNException
	 */
	public void savePrior()
  	throws ExtendedBNException {
	  	try {
	  		DataSet ds = (DataSet) getMarginals().clone();
	  		// The first save creates the grouping. Each later save adds one more entry.
	  		if ( savedPriors == null )
	  			savedPriors = new DataSetGrouping();
		  	savedPriors.addDataSet(ds);
	  	}
	  	catch (Exception e) {
	  		throw new ExtendedBNException(e);
	  	}
	}
	
	/**
	 * <p>Copies a distribution representing the probability of each state to the NPT.</p>
	 *
	 * @param savedIndex Index in {@link #getSavedPriors saved prior} to copy.
	 * @return Index of the saved prior used to generate the NPT.  This could be
	 * different from <code>savedIndex</code> if <code>savedIndex</code> is out of
	 * bounds.
	 *
	 * @throws ExtendedBNException
	 */
	public int revert2savedPrior(int savedIndex)
	throws ExtendedBNException {
		try {
			// -1 means nothing was ever saved, and the table is left untouched.
			if (savedPriors == null) return -1;
			int requestedIndex;
			List priorsList = savedPriors.getDataSets();
			int maxIndex = priorsList.size()-1;
			// An index past the end falls back to the last saved prior and keeps all entries. An
			// index in range drops every later entry.
			if (maxIndex < savedIndex)
				// Force selection of last entry if the requested entry does not exist
				requestedIndex = maxIndex;
			else {
				requestedIndex = savedIndex;
				// Remove all saved priors which appear after the specified prior
				removeAllFurtherSavedPriors(requestedIndex+1);
			}
			if (requestedIndex!=-1) {
				if (connBn == null)
					extendedNodeEventGenerator.fireExtendedNodeConnBNNotFound(this);
				DataSet prior = (DataSet) priorsList.get(requestedIndex);
				connBn.touchTable(connNodeId,prior.getAsDoubles(), false);
			}
			return requestedIndex;
		}
		catch (Exception e) {
			throw new ExtendedBNException(e);
		}
	}
	
	/**
	 *
	 * @return int
	 */
	public int getLastSavedPriorIndex() {
		if (savedPriors == null) return -1;
		List priorsList = savedPriors.getDataSets();
		return priorsList.size()-1;
	}
	
	/**
	 *
	 * @param removeAllFromThisIndex
	 * @throws ExtendedBNException
	 */
	public void removeAllFurtherSavedPriors(int removeAllFromThisIndex)
	throws ExtendedBNException {
		if (this.savedPriors == null)
			return;
		List savedPriors = this.savedPriors.getDataSets();
		for (int i = savedPriors.size()-1; i >= removeAllFromThisIndex; i--)
			savedPriors.remove(i);
		// Trimming to nothing saves the current marginals again, so at least one prior always
		// remains.
		if (savedPriors.size()==0)
			savePrior();
	}
	
	public void addExtendedNodeListener( ExtendedNodeListener enl ) {
		extendedNodeEventGenerator.addExtendedNodeListener( enl );
	}
	
	public void removeExtendedNodeListener( ExtendedNodeListener enl ) {
		extendedNodeEventGenerator.removeExtendedNodeListener( enl );
	}

	/** Cheap accelerator for {@link #getNextExtendedStateId()}: while the extended-state list is
	 *  densely id'd (state i has id i), the next id is just the list size, avoiding a scan.
	 *  Maintained by add/remove/set and verified inside getNextExtendedStateId. */
	private transient int denseStateIds = 0;

	/**
	 * Returns the next free ID for an extended state to be added to this node.
	 *
	 * @return int
	 */
	protected int getNextExtendedStateId() {
		int k = extendedStates.size();
		// An empty list always starts numbering at 0 and resets the marker, so the fast path works
		// again for the states that follow.
		if (k == 0) { denseStateIds = 0; return 0; }              // empty -> 0
		// Fast path. When the marker matches the size and the last state's id is size-1, the next
		// id is the size. For states with ids 0..4 this returns 5 without scanning. The second
		// test catches lists that were edited outside add and remove.
		if (denseStateIds == k && extendedStates.get(k-1).getId() == k - 1) return k; // dense fast path
		// Slow path, taken once the ids are no longer known to be 0..n-1. It asks Identifier for a
		// free id across all current states.
		return Identifier.getNextAvailableId(extendedStates);                          // slow path
	}
	/**
	 * This method is intentionally blank
	 *
	 * @param ene
	 */
	public void extendedNodeNameDescriptionChanged( ExtendedNodeEvent ene) {}

	/**
	 *
	 *
	 * @param ene
	 */
	@Override
	public void extendedNodeInconsistentEvidenceEntered( ExtendedNodeEvent ene) {}
	/**
	 * This method is intentionally blank
	 *
	 * @param ene
	 */
	@Override
	public void extendedNodeConnBNNotFound( ExtendedNodeEvent ene) {}

	/**
	 * This method is intentionally blank
	 *
	 * @param ene
	 */
	@Override
	public void extendedStateAdded( ExtendedNodeEvent ene) {}

	/**
	 * This method is intentionally blank
	 *
	 * @param ene
	 */
	@Override
	public void extendedStateRemoved( ExtendedNodeEvent ene, int indexOfStateRemoved) {}

	/**
	 * This method is intentionally blank
	 *
	 * @param ene
     */
	@Override
	public void extendedNodeParentCountReached( ExtendedNodeEvent ene ) {}

	/**
	 * This method is intentionally blank ie. if the extended state name changes we do not need to do an NPT refresh.
     */
	@Override
	public void extendedNodeStateNameChanged( ExtendedNodeEvent ene, ExtendedState es ) {}

	/**
	 *
	 * @param ene
     */
	@Override
	public void extendedNodeAttributeChanged( ExtendedNodeEvent ene, int attribute) {}
	
	/**
	 * This method is intentionally blank
	 *
	 * @param ene
     */
	@Override
	public void extendedNodeConnNodeIdChanged( ExtendedNodeEvent ene) {}

	/**
	 * This method is intentionally blank
	 *
	 * @param ene
	 * @param visible
     */
	@Override
	public void extendedNodeVisibleAttributeChanged( ExtendedNodeEvent ene, boolean visible ) {}
	
	/**
	 * This method is intentionally blank
	 *
	 * @param ene
     */
	@Override
	public void extendedNodeStatesReplaced(ExtendedNodeEvent ene) {}
	
	/**
	 * Acts on new marginals received from another node.
     */
	@Override
	public void extendedNodeMarginalsChanged( ExtendedNodeEvent ene, boolean useMarginalDataSetForStateReplication ) {
		try {
			DataSet newMarginals = (DataSet)ene.getChangedMarginals().clone();
			// A DiscreteRealEN never rebuilds its states from the incoming data set. It always
			// copies the source node's states.
			if (useMarginalDataSetForStateReplication && this instanceof DiscreteRealEN) // for a DiscreteRealEN we always replicate the source node's states
                useMarginalDataSetForStateReplication = false;
			// When variables are forced, the incoming marginals only update expression variables.
			// The state, NPT and evidence handling below is skipped.
			if (forceExpressionVariablesChange) {
                extendedNodeVariableNeedsUpdating(newMarginals);
			}
			else {
                    if (changeStatesOnInputNodeIfRequired) {// we want a replication of the output node
                        if (useMarginalDataSetForStateReplication) {
                            createExtendedStates(newMarginals);
                        }
                        else
                        {
                            ExtendedNode outputnode = (ExtendedNode) ene.getSource();
                            replicateNodeStates(outputnode);
                        }

                        ExtendedNode outputnode = (ExtendedNode) ene.getSource();
                        List childrenNodes = ebnForMessagePassEvent.getChildNodes(this);
                        for (int i = 0 ; i < childrenNodes.size() ; i++) {
                            ExtendedNode child = (ExtendedNode) childrenNodes.get(i);
                            //check for DD node recalc of NPT, now check for labeled node recalc of NPT
                            boolean recalculateNPT = true;
                            // is a continous variable
                            if (child instanceof ContinuousEN) {
                                ContinuousEN continous_en = (ContinuousEN) child;
                                // is a DND node
                                if (continous_en.isDynamicallyDiscretisable()) {
                                    recalculateNPT = false;
                                }
                            }
                            // Is a LabelledEN and has a continuous input parent node
                            List parentInputNodes = ebnForMessagePassEvent.getInputNodes();
                            boolean inputNodeDetected = false;
                            if (child instanceof LabelledEN) {
                                List parentNodes = ebnForMessagePassEvent.getParentNodes(child);
                                for (int j = 0 ; j < parentNodes.size() ; j++) {
                                    ExtendedNode parentNode = (ExtendedNode) parentNodes.get(j);
                                    if (parentNode instanceof ContinuousEN) {
                                        for (int k = 0 ; k < parentInputNodes.size() ; k++) {
                                            ExtendedNode parentInputNode = (ExtendedNode) parentInputNodes.get(k);
                                            if (parentNode == parentInputNode) {
                                                recalculateNPT = true;
                                                inputNodeDetected = true;
                                                break;
                                            }
                                        }
                                    }
                                    else
                                        if (!inputNodeDetected) recalculateNPT = false;
                                }
                            }
                            if (recalculateNPT) {
                                ebnForMessagePassEvent.regenerateNPT(child);
                            }

                        }

                    }

                    // Records the raw incoming marginals so they can be read back after they have
                    // been applied as a table or as evidence.
                    inputNodeRecivedMarginalsAsEvidence = true;
                    inputNodeRecivedMarginalsAsEvidenceDS = newMarginals;
                    //update the probablities
                    if (forceMarginalChangedEventAsNewNPT) {
                        if (connBn == null)
                            extendedNodeEventGenerator.fireExtendedNodeConnBNNotFound(this);
                        connBn.touchTable(connNodeId,newMarginals.getAsDoubles(), false);
                    }
                    else {
                        List myMaginalsDPs = getMarginals().getDataPoints();
                        List newMarginalsDPs = newMarginals.getDataPoints();
                        DataSet softEvidence = new DataSet();
                        for (int k = 0 ; k < newMarginalsDPs.size() ; k++) {
                            // Pairs the current and incoming marginals by position. Both data sets
                            // must list the states in the same order and have at least as many
                            // entries as newMarginals.
                            DataPoint myVal = (DataPoint) myMaginalsDPs.get(k);
                            DataPoint newVal = (DataPoint) newMarginalsDPs.get(k);
                            double d;
                            // A state that already has zero probability keeps a zero likelihood.
                            // Only states still possible under the current marginals take the
                            // incoming value.
                            if (myVal.getValue() == 0)
                                d = 0;
                            else
                                d = newVal.getValue();
                            DataPoint theValToAdd = (DataPoint)myVal.clone();
                            theValToAdd.setValue(d);
                            softEvidence.addDataPoint(theValToAdd);
                        }
                        //Get the new marginal values and set these as soft evidence.
                        enterDistributionOfEvidence(softEvidence, false);
                    }
				// -1 means act on every event. A positive count is the number of passes left. When
				// it reaches 0, this node stops listening to the source, drops its message passing
				// parameters and forgets the owning network.
				if (actOnMarginalsChangedEvent != ACTION_MARGINALS_CHANGED_EVENT_ALWAYS) {
					actOnMarginalsChangedEvent--;
					if (actOnMarginalsChangedEvent == ACTION_MARGINALS_CHANGED_EVENT_NEVER) {
						ExtendedNode marginalsChangedNode = (ExtendedNode)ene.getSource();
						marginalsChangedNode.removeExtendedNodeListener(this);
						messagePassingParameters.clear();
						ebnForMessagePassEvent = null;
					}
				}
				
				// Now this input node has reveived marginals we can set this flag to true.
				setInputNodeReceivedMarginals(true);
            }
		}
		catch (Exception e) {
			// Any failure is logged and swallowed, so a bad message never propagates back into the
			// event generator.
			e.printStackTrace(Logger.err());
		}
	}
	
	public void updateNodeVariableWithDataSetAndLink(ConstantMessagePassingLink mpLink, DataSet ds, ExtendedBN parentBN, ExtendedBN childBN, ExtendedNode parentNode) throws MinervaVariableException, ExtendedBNException, MinervaIndexException, MinervaRangeException {
	
		Variable v = null;
		//get the variable of this node the link points at so we can update it with values from ds
		try {
			v = getExpressionVariables().getVariable( mpLink.getChildNodeExpressVariableName() );
			// No variable with the linked name means nothing to update. This is not an error.
			if (v == null)
				return;
		} catch (MinervaVariableException e) {
			e.printStackTrace(Logger.err());
			return;
		}
		if (mpLink instanceof ConstantStateMessagePassingLink) {
			ConstantStateMessagePassingLink mpl = (ConstantStateMessagePassingLink) mpLink;
			ExtendedState state =  parentNode.getExtendedState(mpl.getParentNodeStateId());
			DataPoint dp = ds.getDataPointWithConnObjectID(state.getId());
			double value = dp.getValue();
			// For integer nodes a state-link value is truncated by the cast, so 2.6 becomes 2.
			if (this instanceof IntegerIntervalEN) {
				v.setValue((int)value);
				expressionVariables.updateVariable(v, v.getName(), (int)value);
			} else {
				v.setValue(value);
				expressionVariables.updateVariable(v, v.getName(), value);
			}
		} else if (mpLink instanceof ConstantSummaryMessagePassingLink) {
			ConstantSummaryMessagePassingLink mpl = (ConstantSummaryMessagePassingLink) mpLink;
			// Summary statistics need numeric states. A non-numerical source is logged and the
			// variable is left unchanged.
			if (!(parentNode instanceof NumericalEN)) {
				Logger.err().println("Ignoring "+mpl.getSummaryStatistic()+" link into \""+this.getName().getShortDescription()+"\": source node \""+parentNode.getName().getShortDescription()+"\" has no numeric states.");
				return;
			}
			/**
			 * Get the data into a structure that can be used by various mean, var, median calculations
			 */
			double[] xVals = new double[ds.getDataPoints().size()];
			double[] pXs = new double[ds.getDataPoints().size()];
			Range[] xIntervals = new Range[ds.getDataPoints().size()];
			// Interval points use their bounds and absolute points a zero-width range. Any other
			// point keeps an empty Range.
			for (int cexi = 0 ; cexi < ds.getDataPoints().size() ; cexi++) {
				Range r = new Range();
				DataPoint dp = (DataPoint) ds.getDataPoints().get(cexi);
				if (dp instanceof IntervalDataPoint) {
					IntervalDataPoint idp = (IntervalDataPoint) dp;
					r = new Range(idp.getIntervalLowerBound(), idp.getIntervalUpperBound());
					// Infinite bounds are scaled to finite values before the midpoint is taken, so
					// open-ended states still give a usable representative value.
					r = MathsHelper.scaleInfinities(r);
				} else if (dp instanceof AbsoluteDataPoint) {
					AbsoluteDataPoint adp = (AbsoluteDataPoint) dp;
					r = new Range(adp.getAbsoluteValue(), adp.getAbsoluteValue());
					r = MathsHelper.scaleInfinities(r);
				}
				xIntervals[cexi] = r;
				xVals[cexi] = r.midPoint();
				pXs[cexi] = dp.getValue(); // probability
			}
			double value;
			/** If we have sample points (particles) available, derive summary
			 * statistics from these rather than from the grouped state intervals. */
			double[] population = ds.getParticlePopulation();
			// Particles are used when present, except for MODE. MODE is always taken from the
			// grouped states.
			if (population != null && population.length > 0
			        && mpl.getSummaryStatistic() != MathsHelper.SummaryStatistic.MODE) {
				value = summaryStatisticFromParticles(mpl, parentNode, population);
			} else {
				value = summaryStatisticForLink(mpl, parentNode, ds, pXs, xVals, xIntervals);
			}
			if (this instanceof IntegerIntervalEN) {
				// For integer nodes a summary value is rounded first, so 2.6 becomes 3.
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
	 * Derives a summary statistic from a sorted particle population.
	 *
	 * Statistics supported via particles:
	 * <ul>
	 *   <li>{@code MEAN}               - simple arithmetic mean</li>
	 *   <li>{@code VARIANCE}           - population variance</li>
	 *   <li>{@code STANDARD_DEVIATION} - square root of population variance</li>
	 *   <li>{@code MEDIAN}             - 0.5 sample quantile</li>
	 *   <li>{@code LOWER_PERCENTILE}   - configured lower percentile (default 25th)</li>
	 *   <li>{@code UPPER_PERCENTILE}   - configured upper percentile (default 75th)</li>
	 * </ul>
	 *
	 * {@code MODE} is not supported from raw particles; callers use
	 * {@link #summaryStatisticForLink} for it. Any other statistic returns the mean.
	 *
	 * @param mpl        Message passing link carrying the required summary statistic.
	 * @param sourceNode Source node, used for percentile settings.
	 * @param sorted     Sorted particle array.
	 * @return The requested summary statistic value.
	 */
	protected static double summaryStatisticFromParticles(ConstantSummaryMessagePassingLink mpl,
	        ExtendedNode sourceNode, double[] sorted) {
		MathsHelper.SummaryStatistic stat = mpl.getSummaryStatistic();

		/** Order statistics: median and percentiles. */
		if (stat == MathsHelper.SummaryStatistic.MEDIAN) {
			return MathsHelper.sampleQuantile(sorted, 0.5);
		}
		if (stat == MathsHelper.SummaryStatistic.LOWER_PERCENTILE) {
			// Particle quantiles take a fraction, so the percentage is divided by 100. For
			// example, 25 becomes 0.25.
			return MathsHelper.sampleQuantile(sorted,
			        percentileForLink(mpl, sourceNode, true) / 100.0);
		}
		if (stat == MathsHelper.SummaryStatistic.UPPER_PERCENTILE) {
			return MathsHelper.sampleQuantile(sorted,
			        percentileForLink(mpl, sourceNode, false) / 100.0);
		}

		/** Moment statistics: compute mean first as it is needed for variance/SD. */
		double mean = 0.0;
		for (double x : sorted) mean += x;
		// The caller only comes here with a non-empty population, so the length is never zero.
		mean /= sorted.length;
		if (stat == MathsHelper.SummaryStatistic.MEAN) {
			return mean;
		}

		/** Population variance. */
		double var = 0.0;
		for (double x : sorted) var += (x - mean) * (x - mean);
		// Population variance divides by n, not n-1. For particles {1, 3} the mean is 2 and the
		// variance is 1.
		var /= sorted.length;
		if (stat == MathsHelper.SummaryStatistic.VARIANCE) {
			return var;
		}
		if (stat == MathsHelper.SummaryStatistic.STANDARD_DEVIATION) {
			return Math.sqrt(var);
		}

		// Any statistic not handled above falls back to the mean.
		return mean;
	}

	/**
	 * Derives a summary statistic from a grouped (interval-binned) distribution.
	 *
	 * @param mpl        Message passing link carrying the required summary statistic.
	 * @param sourceNode Source node, used for percentile settings.
	 * @param ds         (Discretised) distribution of the source node's states.
	 * @param pXs        State probabilities aligned with {@code xVals}/{@code xIntervals}.
	 * @param xVals      Representative values (interval mid-points) of the states.
	 * @param xIntervals Bounding intervals of the states.
	 * @return The requested summary statistic value, 0 for an unknown statistic.
	 */
	protected static double summaryStatisticForLink(ConstantSummaryMessagePassingLink mpl,
	        ExtendedNode sourceNode, DataSet ds, double[] pXs, double[] xVals, Range[] xIntervals)
	throws MinervaIndexException, MinervaRangeException {
		MathsHelper.SummaryStatistic stat = mpl.getSummaryStatistic();
		if (stat == MathsHelper.SummaryStatistic.MEAN) {
			return MathsHelper.mean(pXs, xVals);
		}
		if (stat == MathsHelper.SummaryStatistic.MEDIAN) {
			return MathsHelper.percentile(50.0, pXs, xIntervals);
		}
		if (stat == MathsHelper.SummaryStatistic.VARIANCE) {
			return MathsHelper.variance(ds);
		}
		if (stat == MathsHelper.SummaryStatistic.STANDARD_DEVIATION) {
			return Math.sqrt(MathsHelper.variance(ds));
		}
		if (stat == MathsHelper.SummaryStatistic.LOWER_PERCENTILE) {
			// The grouped-distribution percentile takes the percentage as is, for example 25.0,
			// unlike the particle path.
			return MathsHelper.percentile(percentileForLink(mpl, sourceNode, true), pXs, xIntervals);
		}
		if (stat == MathsHelper.SummaryStatistic.UPPER_PERCENTILE) {
			return MathsHelper.percentile(percentileForLink(mpl, sourceNode, false), pXs, xIntervals);
		}
		if (stat == MathsHelper.SummaryStatistic.MODE) {
			return MathsHelper.mode(ds, sourceNode instanceof IntegerIntervalEN);
		}
		// An unrecognised statistic yields 0 here, unlike the particle path, which yields the
		// mean.
		return 0;
	}

	/**
	 * Resolves the percentile to use for a lower/upper percentile message link.
	 * The link's own percentile is used if set; otherwise the percentile settings
	 * of a continuous source node; otherwise a default.
	 *
	 * @param mpl    The message passing link carrying an optional own percentile.
	 * @param sourceNode Source node, consulted for its percentile settings.
	 * @param isLower True to resolve the lower percentile, false for the upper.
	 * @return The percentile value (as a percentage, e.g. 25.0).
	 */
	protected static double percentileForLink(ConstantSummaryMessagePassingLink mpl,
	        ExtendedNode sourceNode, boolean isLower) {
		Double own = mpl.getPercentile();
		// A NaN percentile on the link counts as unset, the same as null.
		if (own != null && !Double.isNaN(own.doubleValue())) {
			return own.doubleValue();
		}
		if (sourceNode instanceof ContinuousEN) {
			List settings = ((ContinuousEN) sourceNode).getPercentileSettingsOnNodeForScenario(null);
			// Position 1 of the node's percentile settings holds the lower percentile and position
			// 2 the upper. A non-numeric entry falls through to the defaults.
			Object p = settings.get(isLower ? 1 : 2);
			if (p instanceof Number) {
				return ((Number) p).doubleValue();
			}
		}
		// With no link or node setting this gives 25.0 or 75.0, expressed as percentages, not
		// fractions.
		return isLower ? DEFAULT_LOWER_PERCENTILE : DEFAULT_UPPER_PERCENTILE;
	}
	
	//default percentiles to use when none are configured
	public static final double DEFAULT_LOWER_PERCENTILE = 25.0;
	public static final double DEFAULT_UPPER_PERCENTILE = 75.0;
	
    public void extendedNodeVariableNeedsUpdating(DataSet ds) {
		if (forceExpressionVariablesChange) {
			try {
				// update the variables of this node from every constant message passing link
				for (int i = 0 ; i < messagePassingParameters.size() ; i++) {
					MessagePassingParameters parameters = (MessagePassingParameters) messagePassingParameters.get(i);
					
					// Only constant message passing links update variables. Other link types are
					// skipped.
					if (parameters.getOriginalMessagePassingLink() instanceof ConstantMessagePassingLink) {
						ConstantMessagePassingLink cmpl = (ConstantMessagePassingLink) parameters.getOriginalMessagePassingLink();
						updateNodeVariableWithDataSetAndLink(cmpl,ds,parameters.getParentBN(),parameters.getChildBN(),parameters.getParentNode());
					}
				}
			}
			catch (ExtendedStateNotFoundException e) {
			} catch (ExtendedBNException e) {
				e.printStackTrace(Logger.err());
			} catch (MinervaVariableException e) {
				e.printStackTrace(Logger.err());
			} catch (MinervaIndexException e) {
				e.printStackTrace(Logger.err());
			} catch (MinervaRangeException e) {
				e.printStackTrace(Logger.err());
			}
		}
	}

    @Override
	public void extendedNodeVariableAdded(ExtendedNodeEvent ene, Variable addedVarible) {}
	
	@Override
	public void extendedNodeVariableRemoved(ExtendedNodeEvent ene, Variable removedVarible) {}
	
	@Override
	public void nodeChanged(ExtendedNodeEvent ene) {}
	
	/**
	 * Returns a List of the mode(s) (State objects) of this node.
	 * The mode is defined as the DataPoint(s) with highest probability.
	 * @return List
	 * @throws ExtendedBNException If there is a problem with the probability propagation.
	 */
	
	public List mode()
	throws ExtendedBNException {
		// Starting from 0 means an all-zero distribution makes every state a mode.
		double highest = 0;
		List modes = new ArrayList();
		List probDataPoints = getMarginals().getDataPoints();
		Iterator i = probDataPoints.iterator();
		while (i.hasNext()) {
			DataPoint dp = (DataPoint) i.next();
			if (dp.getValue()> highest)
				highest = dp.getValue();
		}
		Iterator i1 = probDataPoints.iterator();
		while (i1.hasNext()) {
			DataPoint dp = (DataPoint) i1.next();
			// States within 0.005 of the highest value all count as modes. For example, 0.497 and
			// 0.5 both qualify.
			if (MathsHelper.eq(dp.getValue() , highest , DELTA ))
				modes.add(getExtendedState(dp.getConnObjectId()));
				
		}
		return modes;
	}
	
	
	/**
	 * Returns hard evidence as an ExtendedState object
	 * @return Extendedstate
	 * @throws ExtendedBNException If there is a problem with the probability propagation.
	 */
	public ExtendedState getHardEvidence()
	throws ExtendedBNException {
		ExtendedState returnValue = null;
		DataSet ds = getMarginals();
		if (ds != null) {
			List probDataPoints = ds.getDataPoints();
			for (int i = 0; i < probDataPoints.size(); i++) {
				DataPoint dp = (DataPoint) probDataPoints.get(i);
				// Hard evidence means a marginal of at least 1.0. The first such state is
				// returned, or null.
				if (dp.getValue() >= 1.0) {
					returnValue = (ExtendedState) getExtendedStates().get(i);
					break;
				}
			}
		}
		return returnValue;
	}
	
	/**
	 * Returns just the node type for converting to CoreBN.
	 * 
	 * @return int
	 */
	public int getNodeType() {
		// The order of tests matters: subclasses must be tested before more general classes. Any
		// unlisted type, Boolean included, reports as labelled.
		if (this instanceof DiscreteRealEN)
			return DISCRETE_REAL_E_N;
		else if (this instanceof RankedEN)
			return RANKED_E_N;
		else if (this instanceof ContinuousIntervalEN)
			return CONTINUOUS_INTERVAL_E_N;
		else if (this instanceof IntegerIntervalEN)
			return INTEGER_INTERVAL_E_N;
		else
			return LABELLED_E_N;
	}
	
	/**
	 * Returns a simple row major npt of float values from the CoreBN.
	 * 
	 * @throws ExtendedBNException
	 */
	public float[] getRowMajorNPT()
	throws ExtendedBNException {
		try {
			if (connBn == null)
				extendedNodeEventGenerator.fireExtendedNodeConnBNNotFound(this);
			return connBn.getNPTforDisplay(connNodeId);
		} 
		catch (Exception e) { throw new ExtendedBNException(e); }
	}
	
	public float[][] getNPT() throws ExtendedBNException {
		float[] rowmajornpt = getRowMajorNPT();
		int noOfStates = getExtendedStates().size();
		// The core NPT is a flat array with the node's states varying fastest. Its length divided
		// by the state count gives the number of parent combinations. For example, 3 states and 12
		// entries give 4 combinations.
		int noOfParentStateCombos = rowmajornpt.length / noOfStates;
		float[][] npt = new float[noOfStates][noOfParentStateCombos];
		int constantCounter = 0;
		// Entry k of the flat array goes to state k mod n and combination k div n. The result is
		// indexed [state][combination], so each column sums over one parent combination.
		for (int i = 0; i < noOfParentStateCombos; i++) {
			for (int j = 0; j < noOfStates; j++)
        npt[j][i] = rowmajornpt[constantCounter++];
		}
		return npt;
	}
	
	public List getSuitableMessagePassingNodes(List targetNodes) {
		List suitableNodes = new ArrayList();
		
		for (int i = 0 ; i < targetNodes.size() ; i++) {
			ExtendedNode enode = (ExtendedNode) targetNodes.get(i);
			// for now the only thing that needs to be the same is the number of states
			if (enode.getExtendedStates().size() == this.extendedStates.size() ) suitableNodes.add(enode);
		}
		return suitableNodes;
	}
	
	/**
	 * This method uses the List of parents with the npt arrays to set the NPT.
	 * Each array is an individual probability table across the states of a parent combinations.
	 * 
	 * @param npt 2-D array for parent state combinations.
	 * @param orderOfParents List of ExtendedNodes.
	 * @param imitateNewEvidence
	 */
	public void setNPT( double[][] npt, List orderOfParents, boolean imitateNewEvidence)
	throws ExtendedBNException {
		try {
			CoreBNNodeList parents = getCoreBNNodeEquivalents( orderOfParents );
			// Parents are passed in the given order, which decides how the rows of npt are read.
			connBn.setNPT( connNodeId, npt, parents, imitateNewEvidence );
			setInputNodeReceivedMarginals(false);
		}
        catch (Exception e) { throw new ExtendedBNException(e); }
	}
	
	/**
	 * Sets the npt without the need to specify what the parents are.
	 * It is for Nodes w/o any parents.
	 * 
	 * Must call this taking into account if parents or not.
     
	 */
	public void setNPT(double[] npt) throws ExtendedBNException {
		// The mode is set directly, so no mode-change event fires here.
		functionMode = EDITABLE_NPT;
		List parents = new ArrayList();
		// transform the probs into a 2d array, this is expected by setNpt method 
		double[][] twoDimNPT = new double[1][];
		// A parentless table is a single row holding the probability of each state.
		twoDimNPT[0] = npt;
		setNPT(twoDimNPT, parents, false);
	}
	
	/**
	 * Sets the npt of this node in the CoreBN and sets the function mode to a manually edited NPT.
     *
     * @param npt
     * @param orderedParents
     * @throws uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException
     */
	public void setNPT( double[][] npt, List orderedParents 
	                    ) 
	throws ExtendedBNException {
		// Unlike the three-argument form, this goes through setFunctionMode, so a mode change
		// fires its event.
		setFunctionMode( EDITABLE_NPT); 
		setNPT( npt, orderedParents, false );
	}
	
	/**
	 * Sets a partial npt for a single model parent node.
	 * 
	 * @param partialNPT
	 * @param modelParentNode
	 * @param imitateNewEvidence
	 */
	public void setNPTForSingleModelParentNode( double[][] partialNPT, ExtendedNode modelParentNode, boolean imitateNewEvidence)
	throws ExtendedBNException {
		try {
			connBn.setNPTForSingleModelParentNode(partialNPT, connNodeId, modelParentNode.getConnNodeId(), imitateNewEvidence);
			setInputNodeReceivedMarginals(false);
		} 
		catch (Exception e) { throw new ExtendedBNException(e); }
	}
	
	/**
	 * Returns the range from the numerical value of the first state to that of the last state.
	 * 
	 * @param scaleInfinities not used
	 * @return Range
     * @throws ExtendedBNException
     */
	public Range getTargetValueRange(boolean scaleInfinities) throws ExtendedBNException {
		try {
			ExtendedState firstState = extendedStates.get(0);
			ExtendedState lastState = extendedStates.get(extendedStates.size() -1);
			double start = firstState.getNumericalValue();
			double end = lastState.getNumericalValue();
			return new Range(start, end);
		} catch (Exception e) {
			throw new ExtendedBNException(e);
		}
	}
	
	/**
	 * Interface within forecast and scenario wizard modules is dependent on this format.
     * 
     * @return String
     * @throws ExtendedBNException
     */
	public String getTargetValueRangeAsString() throws ExtendedBNException {
		int start = 0;
		int end = extendedStates.size() - 1;
		String rangeString;
		// One state gives "0", two give "0 or 1" and five give "0 - 4". No states gives "-1 - -1".
		if (end == 0)
			rangeString = "0";
		else if (end == 1)
			rangeString = "0 or 1";
		else
			rangeString = start + " - " + end;
		return rangeString+ " (State Index)";
	}
	
	/**
	 * Get target value as string
	 * 
	 * @return String
	 */
	public String getTargetValueAsString() {
		String target = "";
		// An absent target shows as an empty string, a present one as its integer part.
		if (targetValuePresent)
			target = String.valueOf((int) targetValue);
		return target;
	}
	
	/**
	 * Sets the target value from the passed in string.
	 *
	 * @param text
	 */
	public void setTargetValueFromString(String text) {
		try {
			double value = Double.parseDouble( text );
			// The stored target is the floor of the parsed value, so "3.7" gives 3.
			targetValue = Math.floor(value);
			targetValuePresent = true;
		}
		catch ( NumberFormatException e ) {
			// Unparseable text clears the target to 0 and marks it absent.
			setTargetValue( 0 );
			targetValuePresent = false;
		}
	}
	
	public boolean isTargetValuePresent() {
		return targetValuePresent;
	}
	
	public void setTargetValuePresent(boolean targetValuePresent) {
		this.targetValuePresent = targetValuePresent;
		extendedNodeEventGenerator.fireExtendedNodeAttributeChanged( this, 2);
	}
	
	public void extendedStateNameDescriptionChanged( ExtendedStateEvent ene ) {
		extendedNodeEventGenerator.fireExtendedNodeStateNameChanged( this, (ExtendedState)ene.getSource() );
	}
    
    public List getCurrentPartitionedModelNodeFunctions() {
        return currentPartitionedModelNodeFunctions;
    }
    
    public void setCurrentPartitionedModelNodeFunctions(List currentPartitionedModelNodeFunctions) {
        this.currentPartitionedModelNodeFunctions = currentPartitionedModelNodeFunctions;
    }

    public List getCurrentPartitionedParentModelNodes() {
        return currentPartitionedParentModelNodes;
    }
    
    /**
     * A method to return the number of state combinations for the modelNodes (default or current) - returns 0 if not defined
     * 
     * @param type - 1 for current, otherwise default
     * @return int
     */
    public int getNumberOfStateCombsForModelNodes ( int type ) {
    	List modelNodes;
    	// check for type
    	if ( type == 1 ) {
    		modelNodes = currentPartitionedParentModelNodes;
    	}
    	else {
    		modelNodes = defaultPartitionedParentModelNodes;
    	}
    	
    	// No partitioning parents gives 0, not 1.
    	if ( modelNodes.size() < 1 ) {
    		return 0;
    	}
   
    	// Same product as in setFunctionMode. Parents with 2, 3 and 4 states give 24 combinations.
    	// An empty parent list returns 0 rather than 1.
    	int numCombinations = 1;
           for ( int i = 0 ; i < modelNodes.size() ; i++ ) {
        	 ExtendedNode node = (ExtendedNode) modelNodes.get( i );
        	 numCombinations = numCombinations * node.getExtendedStates().size();
           }
           return numCombinations;
    }
    
    /**
     * when there are more entries than there should be remove them
	 */
    public void cropFunctions() {
    	int numFunctions = currentPartitionedModelNodeFunctions.size();
    	int numFunctionsNeeded = getNumberOfStateCombsForModelNodes ( 1 );
    			// Trimming keeps a subList view of the original list, not a copy.
    			if ( numFunctionsNeeded < numFunctions ) 
    				currentPartitionedModelNodeFunctions = currentPartitionedModelNodeFunctions.subList( 0, numFunctionsNeeded );
    	
    	// ---------------
    	numFunctions = defaultPartitionedModelNodeFunctions.size();
    	numFunctionsNeeded = getNumberOfStateCombsForModelNodes ( 0 );
    			if ( numFunctionsNeeded < numFunctions ) 
    				defaultPartitionedModelNodeFunctions = defaultPartitionedModelNodeFunctions.subList( 0, numFunctionsNeeded );
    }

    public void setCurrentPartitionedParentModelNodes(List currentPartitionedParentModelNodes) {
        this.currentPartitionedParentModelNodes = currentPartitionedParentModelNodes;
    }

    public List getDefaultPartitionedModelNodeFunctions() {
        return defaultPartitionedModelNodeFunctions;
    }

    public void setDefaultPartitionedModelNodeFunctions(List defaultPartitionedModelNodeFunctions) {
        this.defaultPartitionedModelNodeFunctions = defaultPartitionedModelNodeFunctions;
    }

    public List getDefaultPartitionedParentModelNodes() {
        return defaultPartitionedParentModelNodes;
    }
    
    public void setDefaultPartitionedParentModelNodes(List defaultPartitionedParentModelNodes) {
        this.defaultPartitionedParentModelNodes = defaultPartitionedParentModelNodes;
    }
	
	/**
	 * Returns True if the node's expressions contain no Arithmetic or Comparative functions
	 * @return Flag
	 */
	public boolean containsOnlyStatisticalFunctions() {
		if ( functionMode == EDITABLE_NODE_FUNCTION ) {
			if (! ( currentNodeFunction.getName().equals("Arithmetic") || 
				currentNodeFunction.getName().equals("Comparative") )) {
				return true;
			 }
		   return false;
		}
		else if ( functionMode == EDITABLE_PARENT_STATE_FUNCTIONS ) {
			for( int i = 0 ; i < currentPartitionedModelNodeFunctions.size() ; i++) {
				ExtendedNodeFunction enf = (ExtendedNodeFunction) currentPartitionedModelNodeFunctions.get( i );
				if ( enf.getName().equals("Arithmetic") || 
						enf.getName().equals("Comparative")) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true if node contains function of a certain type
	 * @param functionDisplayName
	 * @return Flag
	 */
	public boolean containsFunctionOfType(String functionDisplayName) {
		if ( functionMode == EDITABLE_NODE_FUNCTION ) {
		   return (currentNodeFunction != null) && (currentNodeFunction.getName().equals(functionDisplayName));
		}
		else if ( functionMode == EDITABLE_PARENT_STATE_FUNCTIONS ) {
			if ( currentPartitionedModelNodeFunctions == null )
				return false;
			for( int i = 0 ; i < currentPartitionedModelNodeFunctions.size() ; i++) {
				ExtendedNodeFunction enf = (ExtendedNodeFunction)currentPartitionedModelNodeFunctions.get(i);
				if ((enf!=null) && (enf.getName().equals(functionDisplayName)))
					return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Counts the extended functions that are written out, used when writing the node.
	 * 
	 * @return int
	 */
	protected int getTotalNumberOfExtendedFunctions() {
		int total = 0;
        if ( functionMode == EDITABLE_NODE_FUNCTION ) {
        	if (currentNodeFunction != null && currentNodeFunction.isFullySpecified())
        		total++;
        	if (defaultNodeFunction != null && defaultNodeFunction.isFullySpecified())
        		total++;
        }
        if ( functionMode == EDITABLE_PARENT_STATE_FUNCTIONS ) {
        	if (currentPartitionedModelNodeFunctions != null) {
            	for ( int i =0 ; i < currentPartitionedModelNodeFunctions.size() ; i++ ) {
            		ExtendedNodeFunction currentPMNF = (ExtendedNodeFunction) currentPartitionedModelNodeFunctions.get( i );
            		if (currentPMNF != null)
            			total++;
            	}
        	}
        	if (defaultPartitionedModelNodeFunctions  != null) {
            	for ( int i =0 ; i < defaultPartitionedModelNodeFunctions.size() ; i++ ) {
            		ExtendedNodeFunction defaultPMNF = (ExtendedNodeFunction) defaultPartitionedModelNodeFunctions.get( i );
            		if (defaultPMNF != null)
            			total++;
            	}
			}
        }
        return total;
	}

	/**
	 * Writes a Node to an XML Element.
	 * 
	 * @param parentElement Parent element to ensure class is a proper XML fragment.
	 */
	public void writeXML( Element parentElement ) {
		Element extendedNodeElement = XMLUtilities.createElement( parentElement, "extended_node", "" );
		extendedNodeElement.addAttribute( "class", getClass().getName() );
		extendedNodeElement.addAttribute( "version", "" + version );
		extendedNodeElement.addAttribute("id", "" + id);
		XMLUtilities.createElement(extendedNodeElement, "conn_node_id", getConnNodeId());
		
		XMLUtilities.createNameElement( extendedNodeElement, name );
		XMLUtilities.createElement( extendedNodeElement, "visible", "" + visible );
		XMLUtilities.createElement( extendedNodeElement, "reportable", "" + reportable );
		XMLUtilities.createElement( extendedNodeElement, "answerable", "" + answerable );
		XMLUtilities.createElement( extendedNodeElement, "connectable_input_node", "" + connectableInputNode );
		XMLUtilities.createElement( extendedNodeElement, "connectable_output_node", "" + connectableOutputNode );
		// The element name must match the one read in readXML exactly, including its spelling.
		XMLUtilities.createElement( extendedNodeElement, "funtion_mode", "" + functionMode );
		XMLUtilities.createElement( extendedNodeElement, "target_value_present", "" + targetValuePresent );
		XMLUtilities.createElement( extendedNodeElement, "target_value", "" + targetValue );
		XMLUtilities.createElement( extendedNodeElement, "npt_syncronised_with_formula", "" + nptSynchronisedWithFormula );
		XMLUtilities.createElement( extendedNodeElement, "npt_calculation_required", "" + nptReCalcRequired);
			
		XMLUtilities.createElement( extendedNodeElement, "current_parent_model_node_alt_id", currentParentModelNodeAltId);
		XMLUtilities.createElement( extendedNodeElement, "default_parent_model_node_alt_id", defaultParentModelNodeAltId);
		
		XMLUtilities.createElement( extendedNodeElement, "current_partitioned_model_node_alt_ids", getCurrentPartitionedParentModelNodeAltIds());
		XMLUtilities.createElement( extendedNodeElement, "default_partitioned_model_node_alt_ids", getDefaultPartitionedParentModelNodeAltIds());
		
		// subclass specific fields
		XMLUtilities.createElement( extendedNodeElement, "extra_fields", constructExtraFieldString() );
		
		Iterator<ExtendedState> itr = extendedStates.iterator();
		while ( itr.hasNext() ) {
			ExtendedState exState = itr.next();
			exState.writeXML( extendedNodeElement );
		}
		//writes the node Function
		switch ( getFunctionMode() ) {
		case EDITABLE_NODE_FUNCTION :
			if ( getCurrentNodeFunction() != null && getCurrentNodeFunction().isFullySpecified() )
				currentNodeFunction.writeXML( extendedNodeElement );
			if ( getDefaultNodeFunction() != null && getDefaultNodeFunction().isFullySpecified() )
			defaultNodeFunction.writeXML( extendedNodeElement );
			break; 	
			
		case EDITABLE_PARENT_STATE_FUNCTIONS :
		    for ( int i =0 ; i < currentPartitionedModelNodeFunctions.size() ; i++ ) {
				ExtendedNodeFunction enf = (ExtendedNodeFunction)currentPartitionedModelNodeFunctions.get( i );
				enf.writeXML( extendedNodeElement );
			}
			
			for ( int i =0 ; i < defaultPartitionedModelNodeFunctions.size() ; i++ ) {
				ExtendedNodeFunction enf = (ExtendedNodeFunction)defaultPartitionedModelNodeFunctions.get( i );
				enf.writeXML( extendedNodeElement );
			}
			break;
      } // case end
        notes.writeXML(extendedNodeElement);
	  expressionVariables.writeXML(extendedNodeElement);
      colorSet.writeXML(extendedNodeElement);
	}
	
	/**
	 * Writes the Node to Strings using ~ as a dilimiter.
	 * 
	 * @return List
     * @throws MinervaReadWriteException
	 */
	public List write()
	throws MinervaReadWriteException {
		List objects = new ArrayList();
		StringBuilder fields = new StringBuilder();
		fields.append(getClass().getName()).append("~");
		
		fields.append(version).append("~");
		
		fields.append(id).append("~");
		
		fields.append(getConnNodeId()).append("~");
		
		fields.append(TextHelper.convertEmptiesAndNewLines(name.getShortDescription())).append("~");
		fields.append(TextHelper.convertEmptiesAndNewLines(name.getLongDescription())).append("~");
		
		fields.append(visible).append("~");
		fields.append(reportable).append("~");
		fields.append(answerable).append("~");
		fields.append(connectableInputNode).append("~");
		fields.append(connectableOutputNode).append("~");
		fields.append(functionMode).append("~");
		fields.append(targetValuePresent).append("~");
		fields.append(targetValue).append("~");
		fields.append(nptSynchronisedWithFormula).append("~");
		fields.append(nptReCalcRequired).append("~");
		
		fields.append(TextHelper.convertEmptiesAndNewLines(currentParentModelNodeAltId)).append("~");
		fields.append(TextHelper.convertEmptiesAndNewLines(defaultParentModelNodeAltId)).append("~");
		
		fields.append(TextHelper.convertEmptiesAndNewLines(getCurrentPartitionedParentModelNodeAltIds())).append("~");
		
		fields.append(TextHelper.convertEmptiesAndNewLines(getDefaultPartitionedParentModelNodeAltIds())).append("~");
		
		// how many extended states
		fields.append(extendedStates.size()).append("~");
		
		// fill the default functions from the current ones before they are counted
		fillOutEmptyDefaultFunctions();
		
		// how many extended functions
		int totalNumberOfFunctions = getTotalNumberOfExtendedFunctions();
		
		// The extra field string is appended right after the count with no "~", so any separator
		// has to come from constructExtraFieldString.
		fields.append( totalNumberOfFunctions );
		// other stuff to be written is put on this line.
		fields.append(constructExtraFieldString());
		
		objects.add(fields.toString());
		
		// now look through each extended State
		for (int i = 0 ; i < extendedStates.size() ; i++) {
			ExtendedState es = extendedStates.get(i);
			objects.addAll(es.write());
		}
		
		// now write the extended functions
		switch ( getFunctionMode() ) {
		case EDITABLE_NODE_FUNCTION :
			if ( getCurrentNodeFunction() != null && getCurrentNodeFunction().isFullySpecified() )
				objects.addAll(currentNodeFunction.write());
			if ( getDefaultNodeFunction() != null && getDefaultNodeFunction().isFullySpecified() )
				objects.addAll(defaultNodeFunction.write());
			break; 	
		case EDITABLE_PARENT_STATE_FUNCTIONS :
		    
		    	    for ( int i =0 ; i < currentPartitionedModelNodeFunctions.size() ; i++ ) {
						 ExtendedNodeFunction enf = (ExtendedNodeFunction)currentPartitionedModelNodeFunctions.get( i );
						 objects.addAll(enf.write());
					}
				
					for ( int i =0 ; i < defaultPartitionedModelNodeFunctions.size() ; i++ ) {
						ExtendedNodeFunction enf = (ExtendedNodeFunction)defaultPartitionedModelNodeFunctions.get( i );
						objects.addAll(enf.write());
					
					}
			
			break;
      } // case end
        objects.addAll(notes.write());
        objects.addAll(expressionVariables.write());
		
		return objects;
	}
	
	

	/**
	 * This method fills up all the expression slots for the DEFAULT that do not have anything set by the 
	 * CURRENT ones.
	 */
	private void fillOutEmptyDefaultFunctions() {
		if ( functionMode == EDITABLE_NODE_FUNCTION ) {
			if ( 	
					(getCurrentNodeFunction() != null) && 
					(getCurrentNodeFunction().isFullySpecified()) &&
					( defaultNodeFunction == null || !defaultNodeFunction.isFullySpecified() ) ){
				// fill in the default with the current info if it has not been set.
				defaultNodeFunction = (ExtendedNodeFunction)currentNodeFunction.clone();
				defaultNodeFunction.setType( 0 );
			}
		}
		
		else if ( functionMode == EDITABLE_PARENT_STATE_FUNCTIONS ) {
		    	    for ( int i =0 ; i < defaultPartitionedModelNodeFunctions.size() ; i++ ) {
						ExtendedNodeFunction enf = (ExtendedNodeFunction)defaultPartitionedModelNodeFunctions.get( i );
						if ( enf == null || !enf.isFullySpecified() ) {
							// use the CURRENT function at the same position.
							ExtendedNodeFunction currentEnf = (ExtendedNodeFunction)currentPartitionedModelNodeFunctions.get( i );
							if ( currentEnf != null ) {
								enf = (ExtendedNodeFunction)currentEnf.clone();
								enf.setType( 0 );
								defaultPartitionedModelNodeFunctions.set( i, enf );
							}
						}
					}	
		}
	}
	
	/**
	 * Reads this node from an XML element.
     * @param extendedNodeElement
     * @throws MinervaClassMismatchException
     * @throws java.lang.Exception
	 */
	public void readXML( Element extendedNodeElement )
		throws MinervaClassMismatchException, Exception {
		
		String classType = XMLUtilities.getStringAttributeValue(extendedNodeElement, "class");
		GenericHelper.checkForClassMismatch(classType,getClass().getName());

		double localVersion = XMLUtilities.getDoubleAttributeValue(extendedNodeElement, "version");		
		id = XMLUtilities.getIntAttributeValue(extendedNodeElement, "id");
		
		connNodeId = XMLUtilities.getStringValue(extendedNodeElement, "conn_node_id");
		
		name = XMLUtilities.getNameObject(extendedNodeElement);
		visible = XMLUtilities.getBooleanValue(extendedNodeElement, "visible");
		reportable = XMLUtilities.getBooleanValue(extendedNodeElement, "reportable");
		answerable = XMLUtilities.getBooleanValue(extendedNodeElement, "answerable");
		
		connectableInputNode = XMLUtilities.getBooleanValue(extendedNodeElement,"connectable_input_node");
		connectableOutputNode = XMLUtilities.getBooleanValue(extendedNodeElement,"connectable_output_node");
		
		functionMode = XMLUtilities.getIntValue(extendedNodeElement, "funtion_mode");
		targetValuePresent = XMLUtilities.getBooleanValue(extendedNodeElement, "target_value_present");
		targetValue = XMLUtilities.getDoubleValue(extendedNodeElement, "target_value");
		nptSynchronisedWithFormula = XMLUtilities.getBooleanValue(extendedNodeElement, "npt_syncronised_with_formula");

		nptReCalcRequired = XMLUtilities.getBooleanValue(extendedNodeElement, "npt_calculation_required");

		currentParentModelNodeAltId = XMLUtilities.getStringValue(extendedNodeElement, "current_parent_model_node_alt_id");
		defaultParentModelNodeAltId = XMLUtilities.getStringValue(extendedNodeElement, "default_parent_model_node_alt_id");
		
		currentPartitionedParentModelNodeAltIds = XMLUtilities.getStringValue(extendedNodeElement, "current_partitioned_model_node_alt_ids");
		defaultPartitionedParentModelNodeAltIds = XMLUtilities.getStringValue(extendedNodeElement, "default_partitioned_model_node_alt_ids");
		
		// Files with only the single parent id still get a partitioned id list holding that id.
		if ((currentParentModelNodeAltId.length()>0)&&(currentPartitionedParentModelNodeAltIds.length()<1)) {
			currentPartitionedParentModelNodeAltIds = currentParentModelNodeAltId;
		}
		if ((defaultParentModelNodeAltId.length()>0)&&(defaultPartitionedParentModelNodeAltIds.length()<1)) {
			defaultPartitionedParentModelNodeAltIds = defaultParentModelNodeAltId;
		}
		// can be overrriden in subclasses
		String tempString = XMLUtilities.getStringValue( extendedNodeElement, "extra_fields");
		// Extra fields are split on "~", the same delimiter write() uses.
		StringTokenizer st = new StringTokenizer(tempString,"~");
		processExtraFields(st, localVersion);
		
		List extendedStateElements = XMLUtilities.getNodeSubList(extendedNodeElement,"extended_state");
        
		for (int i = 0, n = extendedStateElements.size(); i < n; i++) {
			Element extendedStateElement = (Element)extendedStateElements.get(i);
			ExtendedState es = new ExtendedState();
			es.readXML( extendedStateElement );
			extendedStates.add( es );
		}

		List temporaryNodeFunctions = new ArrayList();

		
		List extendedNodeFunctionElements = XMLUtilities.getNodeSubList(extendedNodeElement,"extended_node_function");
		for (int i = 0, n = extendedNodeFunctionElements.size(); i < n; i++) {
			Element extendedNodeFunctionElement = (Element)extendedNodeFunctionElements.get(i);
			ExtendedNodeFunction exNodeFunction = new ExtendedNodeFunction();
			exNodeFunction.readXML( extendedNodeFunctionElement );
			temporaryNodeFunctions.add( exNodeFunction );
		}
		
		//The functions must be arranged by type in this node.
		try {
			storeFunctionsCorrectly(temporaryNodeFunctions, localVersion);
		} catch (ExtendedNodeFunctionException ex) {
			java.util.logging.Logger.getLogger(ExtendedNode.class.getName()).log(Level.SEVERE, null, ex);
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
	 * Read this Node from a List of Strings.
	 * 
	 * @param strings List of Strings from a text file.
	 * @param currentLineNumber Next line to be read by this Node.
     * @return the next line number to be read
     */
	public int read(List strings, int currentLineNumber)
	throws MinervaReadWriteException {
		try {
			String fields = (String) strings.get(currentLineNumber);
			StringTokenizer st = new StringTokenizer(fields, "~");
			// The token order here mirrors write(): class, version, id, connection id, names,
			// flags, mode, target, sync flags, parent ids, then the counts.
			GenericHelper.checkForClassMismatch(st.nextToken(),getClass().getName());
			double localVersion = Double.parseDouble(st.nextToken());				
			id = Integer.parseInt(st.nextToken());
			
			connNodeId = st.nextToken();
			
			name = new NameDescription(TextHelper.convertEmptiesAndNewLines(st.nextToken()),TextHelper.convertEmptiesAndNewLines(st.nextToken()));		
			visible = new Boolean(st.nextToken()).booleanValue();			
			reportable = new Boolean(st.nextToken()).booleanValue();			
			answerable = new Boolean(st.nextToken()).booleanValue();	
			
			connectableInputNode = new Boolean(st.nextToken()).booleanValue();	
			connectableOutputNode = new Boolean(st.nextToken()).booleanValue();	
		
			functionMode = Integer.parseInt(st.nextToken());			
			targetValuePresent = new Boolean(st.nextToken()).booleanValue();	
			targetValue = Double.parseDouble(st.nextToken());			
			// Each field is read only if the file version wrote it. The token order must match
			// write() exactly, or every later field is misread.
			if (localVersion >= 1.3)
				nptSynchronisedWithFormula = new Boolean(st.nextToken()).booleanValue();	
			if (localVersion >= 1.7)
				nptReCalcRequired = new Boolean(st.nextToken()).booleanValue();	
			else if (!nptSynchronisedWithFormula){
				nptSynchronisedWithFormula = true;	
				nptReCalcRequired = true;	
			}
 
			currentParentModelNodeAltId = TextHelper.convertEmptiesAndNewLines(st.nextToken());
			defaultParentModelNodeAltId = TextHelper.convertEmptiesAndNewLines(st.nextToken());
			
			// Before 1.2 the partitioned id lists were not written, so they keep their initial
			// values and the fallback below fills them.
			if (localVersion >= 1.2) {
          
				currentPartitionedParentModelNodeAltIds = TextHelper.convertEmptiesAndNewLines(st.nextToken());
				defaultPartitionedParentModelNodeAltIds = TextHelper.convertEmptiesAndNewLines(st.nextToken());
			}	
			
			if ((currentParentModelNodeAltId.length()>0)&&(currentPartitionedParentModelNodeAltIds.length()<1)) {
				currentPartitionedParentModelNodeAltIds = currentParentModelNodeAltId;
			}
			if ((defaultParentModelNodeAltId.length()>0)&&(defaultPartitionedParentModelNodeAltIds.length()<1)) {
				defaultPartitionedParentModelNodeAltIds = defaultParentModelNodeAltId;
			}
			
			// the counts of states and functions that follow
			int numExtendedStates = Integer.parseInt(st.nextToken());		
			int numFunctions = Integer.parseInt(st.nextToken());

			
			
			processExtraFields(st, localVersion);
			currentLineNumber++;
			// States are appended to the existing list, so this expects a node with no states yet.
			for (int i = 0; i < numExtendedStates; i++) {
  			    ExtendedState es = new ExtendedState();
				currentLineNumber = es.read(strings,currentLineNumber);
                extendedStates.add(es);
			}			
			List temporaryFunctions = new ArrayList();
			
			// With a declared count of 0, any function lines still present are stepped over so
			// that the notes are read from the right line.
			if (numFunctions == 0) {
				// skip any extended node functions that are hanging around
				String possibleFunction = (String)strings.get(currentLineNumber);
				while ( possibleFunction.startsWith(ExtendedNodeFunction.class.getName()) ) {
					currentLineNumber++;
					possibleFunction = (String)strings.get(currentLineNumber);
				}
			}
			else { // read in the functions
				for (int i = 0; i < numFunctions; i++) {
		  			    ExtendedNodeFunction enf = new ExtendedNodeFunction();
						currentLineNumber = enf.read( strings, currentLineNumber);
		                temporaryFunctions.add(enf);
					}
			}
			//The functions must be arranged by type in this node.
			storeFunctionsCorrectly(temporaryFunctions, localVersion);
			
			// Notes exist from version 1.1 and expression variables from 1.8. Older files keep the
			// in-memory defaults.
			if (localVersion >= 1.1 ) {
				notes = new Notes();
				currentLineNumber = notes.read(strings, currentLineNumber);
			}
			
			if (localVersion >= 1.8 ) {
				expressionVariables = new VariableList();
				currentLineNumber = expressionVariables.read(strings, currentLineNumber);
			}
			
			colorSet = new ColorSet(this);
			return currentLineNumber;
		}
		catch (Exception e) {
			e.printStackTrace(Logger.err());
			throw new MinervaReadWriteException("Problem reading ExtendedNode at line" + currentLineNumber, e);
        }
	}
	
	/**
	 * 
	 * @param extendedNodes
	 * @return CoreBNNodeList
	 * @throws CoreBNNodeNotFoundException 
	 */
	protected CoreBNNodeList getCoreBNNodeEquivalents(List extendedNodes) throws CoreBNNodeNotFoundException {
		CoreBNNodeList corebnnodelist = new CoreBNNodeList();
		for (int i = 0 ; i < extendedNodes.size() ; i++) {
			ExtendedNode enode = (ExtendedNode) extendedNodes.get(i);
			// Each node is looked up in the core network by its id. A missing one throws
			// CoreBNNodeNotFoundException.
			CoreBNNode corenode = connBn.getNodeWithAltId( enode.getConnNodeId() );
			corebnnodelist.add(corenode);
		}
		return corebnnodelist;
	}
	
	/**
	 *
	 * @param temporaryFunctions
	 * @param version
	 */
	protected void storeFunctionsCorrectly(List temporaryFunctions, double version) 
	throws ExtendedNodeFunctionException {
		ExtendedNodeFunction extendedNodeFunction = null;
		// Single functions are cleared first, so a mode without functions ends with both null.
		currentNodeFunction = null;
		defaultNodeFunction = null;
		
		if ( functionMode == EDITABLE_NODE_FUNCTION ) {
			// In single-expression mode a file may hold one current and one default function. More
			// is rejected.
			if (temporaryFunctions.size() > 2)
				throw new ExtendedNodeFunctionException( "Only one current and one default parent node expression per node is allowed." );
			for (int i = 0; i < temporaryFunctions.size(); i++) {
			    extendedNodeFunction = (ExtendedNodeFunction) temporaryFunctions.get(i);
			    // Type 1 marks the current function. Any other type is stored as the default.
			    if ( extendedNodeFunction.getType() == 1 )
			        currentNodeFunction = extendedNodeFunction;
              	else
              	    defaultNodeFunction = extendedNodeFunction;
			}	
		}
		
		//see that the functions have been stored by their type
		else if ( functionMode == EDITABLE_PARENT_STATE_FUNCTIONS ) {
		    for (int i = 0; i < temporaryFunctions.size(); i++) {
		        extendedNodeFunction = (ExtendedNodeFunction) temporaryFunctions.get(i);
		     
			    // In partitioned mode functions are appended in file order to the existing lists,
			    // split by the same type rule.
			    if ( extendedNodeFunction.getType() == 1 )
			        currentPartitionedModelNodeFunctions.add( extendedNodeFunction );
              	else
              	    defaultPartitionedModelNodeFunctions.add( extendedNodeFunction );
            }		
		}	

	}

	/**
	 * @return Returns the currentParentModelNodeAltId.
	 */
	public String getCurrentParentModelNodeAltId() {
		return currentParentModelNodeAltId;
	}
	
	/**
	 * @return Returns the defaultParentModelNodeAltId.
	 */
	public String getDefaultParentModelNodeAltId() {
		return defaultParentModelNodeAltId;
	}

	/**
	 *
	 * @param oldConnNodeId
	 * @param newConnNodeId
	 */
	public void updateFunctionsParentConnNodeId(String oldConnNodeId, String newConnNodeId) {		
		if (currentNodeFunction!=null)
			currentNodeFunction.updateParameterStrings(oldConnNodeId, newConnNodeId);
		if (defaultNodeFunction!=null)
			defaultNodeFunction.updateParameterStrings(oldConnNodeId, newConnNodeId);
		
		for (int i = 0 ; i < currentPartitionedModelNodeFunctions.size() ; i++) {
			ExtendedNodeFunction enodeFunction = (ExtendedNodeFunction) currentPartitionedModelNodeFunctions.get(i);
			enodeFunction.updateParameterStrings(oldConnNodeId, newConnNodeId);
		}
		
		for (int i = 0 ; i < defaultPartitionedModelNodeFunctions.size() ; i++) {
			ExtendedNodeFunction enodeFunction = (ExtendedNodeFunction) defaultPartitionedModelNodeFunctions.get(i);
			enodeFunction.updateParameterStrings(oldConnNodeId, newConnNodeId);
		}
	}
	
	
    /**
     * @return Returns the nptSynchronisedWithFormula.
     */
    public boolean isNptSynchronisedWithFormula() {
        return nptSynchronisedWithFormula;
    }
    
    
    /**
     * @param nptSynchronisedWithFormulea The nptSynchronisedWithFormula to set.
     */
    public void setNptSynchronisedWithFormula(boolean nptSynchronisedWithFormulea) {
        this.nptSynchronisedWithFormula = nptSynchronisedWithFormulea;
    }
    
    /**
     * @return String
     */
    protected String constructExtraFieldString() {
    	return "";
    }
	
    /**
     *
     * @param extraFields
     * @param localVersion
     */
    protected void processExtraFields(StringTokenizer extraFields, double localVersion) {
    
    }

    @Override
    public double getVersion() {
        return version;
    }

    @Override
    public void setVersion(double version) {
        this.version = version;
    }
	
	
	


	/**
	 * A template method for sub-classes to override if particular parameters have to be treated
	 * directly by class type.
     */
	public void cloneTypeSpecific(ExtendedNode oldEXN) throws ExtendedBNException {
		
	}
	
	/**
	 * Creates a copy of this node as a node of the given class.
     * @return ExtendedNode
     * @param type
     * @throws ExtendedNodeCreationException
     * @throws ExtendedBNException
     */
	public ExtendedNode copy(Class type) 
	throws ExtendedNodeCreationException, ExtendedBNException {
		try {
			// The target class must have a public (NameDescription, CoreBN) constructor. Otherwise
			// the copy fails with ExtendedNodeCreationException.
			Class[] argClasses = {NameDescription.class,CoreBN.class} ;
			Constructor constructor = type.getConstructor(argClasses);
			Object[] args = {name, connBn};
			ExtendedNode enode = (ExtendedNode) constructor.newInstance(args);
			
			enode.setId( id );
			
			// Goes through the setter so the copy is bound to the core node as its NPT owner.
			enode.setConnNodeId(connNodeId);
		
			enode.setVisible(visible);
			enode.setAnswerable(answerable);
			enode.setReportable(reportable);
			
			// set this here then we can edit them further
			enode.setExtendedStates(extendedStates, false);
		
			enode.setActOnMarginalsChangedEvent(actOnMarginalsChangedEvent);
            enode.forceMarginalChangedEventAsNewNPT = forceMarginalChangedEventAsNewNPT;
			// Saved priors, parent node lists and the listener list are shared with the copy, not
			// duplicated.
			enode.savedPriors = savedPriors;
			enode.setConnectableInputNode( connectableInputNode );
			enode.setConnectableOutputNode( connectableOutputNode );
			enode.setTargetValue(targetValue);
			enode.setTargetValuePresent(targetValuePresent);
			
			// setFunctionMode may flag a recalculation, so the stored recalc flag is applied
			// afterwards to override it.
			enode.setFunctionMode( functionMode );
			enode.setNptSynchronisedWithFormula( nptSynchronisedWithFormula );
			enode.setNptReCalcRequired( nptReCalcRequired );
			
			enode.setDefaultNodeFunction(copyFunction(enode, defaultNodeFunction));
			enode.setCurrentNodeFunction(copyFunction(enode, currentNodeFunction));
			
			enode.setDefaultPartitionedModelNodeFunctions( copyFunctions(enode, defaultPartitionedModelNodeFunctions ) ); 
			enode.setCurrentPartitionedModelNodeFunctions( copyFunctions(enode, currentPartitionedModelNodeFunctions ) );
			
			enode.setDefaultPartitionedParentModelNodes( defaultPartitionedParentModelNodes ); 
			enode.setCurrentPartitionedParentModelNodes( currentPartitionedParentModelNodes );

			enode.setDefaultParentModelNodeAltId( defaultParentModelNodeAltId ); 
			enode.setCurrentParentModelNodeAltId( currentParentModelNodeAltId );

			enode.changeStatesOnInputNodeIfRequired = changeStatesOnInputNodeIfRequired;
			// The copy receives the same listener list object, so listeners added later to either
			// node see both.
			enode.extendedNodeEventGenerator.extendedNodeListeners = this.extendedNodeEventGenerator.extendedNodeListeners;
			
			enode.setExpressionVariables( (VariableList) expressionVariables.clone() );
			
			return enode;
						
		}
		catch (Exception e) {
			throw new ExtendedNodeCreationException(e);
		}
	}
	
	public int getActOnMarginalsChangedEvent() {
		return actOnMarginalsChangedEvent;
	}
	
	public void setActOnMarginalsChangedEvent(int actOnMarginalsChangedEvent) {
		this.actOnMarginalsChangedEvent = actOnMarginalsChangedEvent;
	}
	
	/**
	 * @return changeStatesOnInputNodeIfRequired
	 */
	public boolean isChangeStatesOnInputNodeIfRequired() {
		return changeStatesOnInputNodeIfRequired;
	}
	
	/**
	 * @param changeStatesOnInputNodeIfRequired The changeStatesOnInputNodeIfRequired to set.
	 */
	public void setChangeStatesOnInputNodeIfRequired(boolean changeStatesOnInputNodeIfRequired) {
		this.changeStatesOnInputNodeIfRequired = changeStatesOnInputNodeIfRequired;
	}
	
	/**
	 * @return Returns the savedPriors.
	 */
	public DataSetGrouping getSavedPriors() {
		return savedPriors;
	}
	
	/**
	 * @param savedPriors The savedPriors to set.
	 */
	public void setSavedPriors(DataSetGrouping savedPriors) {
		this.savedPriors = savedPriors;
	}
	
	/**
	 * @param currentParentModelNodeAltId The currentParentModelNodeAltId to set.
	 */
	public void setCurrentParentModelNodeAltId(String currentParentModelNodeAltId) {
		this.currentParentModelNodeAltId = currentParentModelNodeAltId;
	}
	
	/**
	 * @param defaultParentModelNodeAltId The defaultParentModelNodeAltId to set.
	 */
	public void setDefaultParentModelNodeAltId(String defaultParentModelNodeAltId) {
		this.defaultParentModelNodeAltId = defaultParentModelNodeAltId;
	}
	
	/**
	 * Sets the extended states and makes the states of the coreBN node reflect those of this node.
	 * 
	 * @throws CoreBNException 
	 */
	public void setExtendedStates(List extendedStates) throws CoreBNException {
		this.extendedStates = extendedStates;
		// The list is replaced wholesale and its ids are unknown, so the fast path is turned off.
		denseStateIds = -1; // bulk assignment — invalidate the dense-id accelerator
		CoreBNNode node = connBn.getNodeWithAltId(connNodeId);
		connBn.initialiseStates(node, getExtendedStateShortNames());
		setInputNodeReceivedMarginals(false);
	}
	/**
	 * @return Returns the nptReCalcRequired.
	 */
	public boolean isNptReCalcRequired() {
		return nptReCalcRequired;
	}
	/**
	 * @param nptReCalcRequired The nptReCalcRequired to set.
	 */
	public void setNptReCalcRequired(boolean nptReCalcRequired) {
		if (this instanceof ContinuousEN) {
			if (((ContinuousEN)this).isDynamicallyDiscretisable()) {
				this.nptReCalcRequired = nptReCalcRequired;
				extendedNodeEventGenerator.fireExtendedNodeAttributeChanged( this, 4);
			}
			else {
				this.nptReCalcRequired = nptReCalcRequired;
				
				//the model should be notified of new CPT requirement.
				extendedNodeEventGenerator.fireExtendedNodeAttributeChanged( this, 4);
			}
		}
		else {
			this.nptReCalcRequired = nptReCalcRequired;
			
			//the model should be notified of new CPT requirement.
			extendedNodeEventGenerator.fireExtendedNodeAttributeChanged( this, 4);
		}
	}
	
    public abstract List createExtendedStates(DataSet ds)
        throws ExtendedStateNumberingException, ExtendedStateException;
	
	/**
	 * Creates the extended states from the DataSet given.
	 * 
	 * @param ds The DataSet that contains labels and range of new extended state(s).
     * @param syncCoreBn
     * @return List
     * @throws ExtendedStateNumberingException
     * @throws ExtendedStateException
	 */
    public List createExtendedStates(DataSet ds, boolean syncCoreBn)
        throws ExtendedStateNumberingException, ExtendedStateException {
    	return createExtendedStates(ds);
    }
	
	
	public abstract DataSet createDataSetForExtendedStates()
        throws ExtendedStateException, ExtendedBNException;
	
	public void addExtendedStates(List states, int index, boolean autoAssignId) {
		// Inserting in reverse at the same index keeps the given order. For example, A,B,C
		// inserted at 2 end up at 2, 3 and 4.
		for( int i =  states.size() - 1 ; i >= 0 ; i -- ) {
			ExtendedState state = (ExtendedState)states.get(i);
			addExtendedState( state, autoAssignId, index );
		}
	}
	
	/**
     * Recalculate all the conn state positions of the extended states from their position in the list.
     *  */
	public void recalculateConnStateIndices() {
		for (int i = 0 ; i < extendedStates.size() ; i++) {
			ExtendedState es = extendedStates.get(i);
			es.setConnStateIndex(i);
		}
	}
	   
    public abstract List replaceState(int stateIdToBeRemoved, int stateIdToReplaceWith)
        throws ExtendedStateException, ExtendedNodeMethodNotSupportedException;
    
    public String[] getSupportedFunctionTypes() {
    	return supportedFunctionTypes;
    }
    
    /**
     * 
     * @param newNode
     * @param enf
     * @return ExtendedNodeFunction
     */
    private static ExtendedNodeFunction copyFunction(ExtendedNode newNode, ExtendedNodeFunction enf) {
    	// A null function becomes an empty one, so the copy never holds null functions.
    	if (enf == null)
    		return new ExtendedNodeFunction();    		
    	String name = enf.getName();
    	List params = enf.getParametersWithFormatting();
    	if ( GenericHelper.alreadyContains(name, newNode.getSupportedFunctionTypes()))
    		return enf;
    	else {
    		// An unsupported function type is replaced by the first supported type. Old parameters
    		// are kept by position and padded with "" up to the new count.
    		String newName = newNode.getSupportedFunctionTypes()[0];
    		int newNumParameters = NPTGenerator.getNumParameters(newName);
    		List newParams = new ArrayList(newNumParameters);
    		for (int i = 0 ; i < newNumParameters ; i++) {
    			String param = "";
    			try {
    				param = (String) params.get(i);
    			} catch (IndexOutOfBoundsException e) { }
    			newParams.add(param);
    		}
    		ExtendedNodeFunction newEnf = new ExtendedNodeFunction(newName, newParams, enf.getType());
    		return newEnf;
    	}
    }
    
    /**
     * 
     * @param newNode
     * @param functions
     * @return List
     */
    private static List copyFunctions(ExtendedNode newNode, List functions) {
    	List newFunctions = new ArrayList();
    	if (functions == null)
    		return newFunctions;
    	for (int i = 0 ; i < functions.size() ; i++) {
    		ExtendedNodeFunction oldFunction = (ExtendedNodeFunction) functions.get(i);
    		ExtendedNodeFunction newFunction = copyFunction(newNode, oldFunction);
    		newFunctions.add(newFunction);
    	}
    	return newFunctions;
    }
    
    public boolean isInputNodeRecivedMarginalsAsEvidence() {
		return inputNodeRecivedMarginalsAsEvidence;
	}
    
    public void setInputNodeRecivedMarginalsAsEvidence(
			boolean inputNodeRecivedMarginalsAsEvidence) {
		this.inputNodeRecivedMarginalsAsEvidence = inputNodeRecivedMarginalsAsEvidence;
	}

	public DataSet getInputNodeRecivedMarginalsAsEvidenceDS() {
		return inputNodeRecivedMarginalsAsEvidenceDS;
	}
	
	public void setInputNodeRecivedMarginalsAsEvidenceDS(
			DataSet inputNodeRecivedMarginalsAsEvidenceDS) {
		this.inputNodeRecivedMarginalsAsEvidenceDS = inputNodeRecivedMarginalsAsEvidenceDS;
	}
	
	public String getCurrentPartitionedParentModelNodeAltIds() {
		// The cached id string is rebuilt from the live node list whenever that list is non-empty.
		// Otherwise the stored string, for example one read from a file, is returned.
		if ((currentPartitionedParentModelNodes != null)&&(currentPartitionedParentModelNodes.size()>0)){
			currentPartitionedParentModelNodeAltIds="";
			currentPartitionedParentModelNodeAltIds = createStringFromConnNodeIds(currentPartitionedParentModelNodes);
		}
		return currentPartitionedParentModelNodeAltIds;
	}
	/** Creates a comma seperated line of connNodeIds from the List.
     * 
     * @param nodes
     * @return String
     */
	private String createStringFromConnNodeIds(List nodes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0 ; i < nodes.size() ; i++) {
			sb.append( ((ExtendedNode)nodes.get(i)).getConnNodeId());
			sb.append( "," );
		}
		// Drops the trailing comma. For nodes "a" and "b" the result is "a,b". The list must be
		// non-empty; both callers check size > 0 first.
		sb.deleteCharAt( sb.length() - 1);
		return sb.toString();
	}

	public void setCurrentPartitionedParentModelNodeAltIds(String currentPartitionedParentModelNodeAltIds) {
		this.currentPartitionedParentModelNodeAltIds = currentPartitionedParentModelNodeAltIds;
	}

	public String getDefaultPartitionedParentModelNodeAltIds() {
		if ((defaultPartitionedParentModelNodes != null)&&(defaultPartitionedParentModelNodes.size()>0)){
			defaultPartitionedParentModelNodeAltIds="";
			defaultPartitionedParentModelNodeAltIds = createStringFromConnNodeIds(defaultPartitionedParentModelNodes);
		}
		return defaultPartitionedParentModelNodeAltIds;
	}

	public void setDefaultPartitionedParentModelNodeAltIds(String defaultPartitionedParentModelNodeAltIds) {
		this.defaultPartitionedParentModelNodeAltIds = defaultPartitionedParentModelNodeAltIds;
	}

    @Override
    public int compareTo(ExtendedNode en2) {
        ExtendedNode en1 = this;
        if (en1.equals(en2)) return 0;
        return Objects.compare(en1.hashCode(),en2.hashCode(),Comparator.naturalOrder());
    }

	public abstract Object getSamplesForState(int stateId, boolean checkBounds) throws ExtendedStateException;

	public Object getSamplesForState(ExtendedState es, int stateId, boolean checkBounds) throws ExtendedStateException {
		return getSamplesForState(stateId,checkBounds);
	}

	public boolean isTemporaryNodeOrderFlag() {
		return temporaryNodeOrderFlag;
	}

	public void setTemporaryNodeOrderFlag(boolean tempOrderFlag) {
		temporaryNodeOrderFlag = tempOrderFlag;
	}
	
	private boolean temporaryNodeOrderFlag = false;

	/**
	 * @return Returns the inputNodeReceivedMarginals.
	 */
	public boolean isInputNodeReceivedMarginals() {
		// For a non-input node this always reports false and clears the flag.
		if (connectableInputNode)
			return inputNodeReceivedMarginals;
		else {
			inputNodeReceivedMarginals = false;
			return false;
		}
	}
	/**
	 * @param inputNodeReceivedMarginals The inputNodeReceivedMarginals to set.
	 */
	public void setInputNodeReceivedMarginals(boolean inputNodeReceivedMarginals) {
		this.inputNodeReceivedMarginals = inputNodeReceivedMarginals;
	}
	
	/**
	 * Gets the stats at the given index.
	 * @param index
	 * @return Properties
	 */
	public Properties getStats(int index) {
		return scenariostats.get(index);
	}
	
	/**
     * Adds the stats if they are not null and there are fewer than t stats stored.
	 * @param t
	 * @param index
	 * @param stats
	 */
	public void setStats(int t, int index, Properties stats) {
		// A stat is appended only while fewer than t are stored. The index argument is not used.
		if (stats!=null & scenariostats.size()<t){
			scenariostats.add(stats);
		}
	}
	
	/**
	 * Return the number of cells in the NPT.
	 * 
	 * @param parentNodes A List of parent ExtendedNodes.
	 * @return int
	 */
	public int getNPTSize(List parentNodes) {
		// The cell count is the product of all parent state counts times this node's state count.
		// For example, parents with 2 and 3 states on a 4-state node give 24 cells. With no
		// parents it is just the state count.
		int cellCount = 1;
		for (int i = 0; i < parentNodes.size(); i++) {
			ExtendedNode parentNode = (ExtendedNode)parentNodes.get(i);
			int numberOfStates = parentNode.getExtendedStates().size();
			cellCount *= numberOfStates;
		}
		int numberOfStates = getExtendedStates().size();
		cellCount *= numberOfStates;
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
    
    /** Contains what kind of function type the CPT of this node is described by */
    private String NodeFunctionType;
    /** The parameters passed into the formula (in connNodeId format)*/
    private List NodeFunctionParams;
    /** The parameters passed into the formula (in Name format)*/
    private List NodeFormattedFunctionParams;
    
    public void setNPTsimpleExpressions(String functionType, List functionParams, List formattedFunctionParams ){
		this.NodeFunctionType = functionType;
		this.NodeFunctionParams = functionParams;
		this.NodeFormattedFunctionParams = formattedFunctionParams;
	}
    
    public void setNPTpartitionedExpressions(List partitionParentNodes, List functionList){
    	this.currentPartitionedModelNodeFunctions = functionList;
		this.currentPartitionedParentModelNodes = partitionParentNodes;

	}
    
    public boolean checkForUnboundedFunctionInPartitionedExpression(){
    	List<String> boundedFunctionNames = new ArrayList<String>();
    	boundedFunctionNames.add("Beta");
    	boundedFunctionNames.add("BetaPert");
    	boundedFunctionNames.add("Uniform");
    	boundedFunctionNames.add("Triangle");
    	boundedFunctionNames.add("TNormal");
    	if (functionMode != EDITABLE_PARENT_STATE_FUNCTIONS ) {
			return true;
		}
		else if ( functionMode == EDITABLE_PARENT_STATE_FUNCTIONS && currentPartitionedModelNodeFunctions != null ) {
			for( int i = 0 ; i < currentPartitionedModelNodeFunctions.size() ; i++) {
				ExtendedNodeFunction enf = (ExtendedNodeFunction)currentPartitionedModelNodeFunctions.get(i);
				String name = enf.getName();
				if (!boundedFunctionNames.contains(name))
					return true;
			}
    	}
		return false;
    	
    }
    
    /**
     * for developmental purposes
     */
    public void listStates(){
    	int numberStates = extendedStates.size();
    	Logger.out().println("node "+ getName()+" numberStates "+numberStates);  
    	double LowerBound,UpperBound;
    	ExtendedState state;
        for (int j = 0; j < numberStates; j++) {           
        	state = extendedStates.get(j);
        	LowerBound = state.getRange().getLowerBound(); 
        	UpperBound = state.getRange().getUpperBound();
        	Logger.out().println("state id "+state.getId()+" ["+LowerBound+" , "+UpperBound+"]");
             
        }
        Logger.out().println("\n");
    }
    /**
     * for developmental purposes
     */
    public void printMarginals(){
    	try {
			List probDataPoints = getMarginals().getDataPoints();
			Iterator i = probDataPoints.iterator();
			while (i.hasNext()) {
				DataPoint dp = (DataPoint) i.next();
				Logger.out().println(dp.getLabel()+" "+dp.getValue());
			}
		} catch (Exception e) {
			
		}
    }

    
    /**
     * Default value for confidence is -1, meaning there
     * is no information.
     */
    private double confidence = -1;
    
    public double getConfidence() {
    	return confidence;
    }
    
    public void setConfidence(double confidence) {
    	// Only -1 (no information) or a value in [0,1] is accepted. Anything else is ignored
    	// without error.
    	if (confidence == -1 || (confidence >= 0) && (confidence <= 1))
    		this.confidence = confidence;
    }

    // Confidence values 0, 1 and intermediate values indicate that
	// there is a dependency with data, knowledge and mix of both
	// respectively in the calculation of a node's NPT.
	
	public final static int NPT_SOURCE_UNKNOWN = 0;
	public final static int NPT_SOURCE_KNOWLEDGE = 1;
	public final static int NPT_SOURCE_DATA = 2;
	public final static int NPT_SOURCE_MIX = 3;
    /** Source of NPT */
    private int nptSource = 0;
    
    public int getNptSource() {
    	return nptSource;
    }
    
    public void setNptSource(int nptSource) {
    	this.nptSource = nptSource;
    }

    // Marker telling whether the properties of the node has been changed
    // since the time it has been associated to certain source
    public boolean unaltered = false;
    
    public static int getNptSourceFromConfidence(double confidence) {
    	// 0 maps to data, 1 to knowledge and values strictly between to a mix. Anything else,
    	// including -1, is unknown.
    	if (confidence == 0) 
    		return NPT_SOURCE_DATA;
    	else if (confidence == 1)
    		return NPT_SOURCE_KNOWLEDGE;
    	else if (confidence > 0 && confidence < 1)
    		return NPT_SOURCE_MIX;
    	else
    		return NPT_SOURCE_UNKNOWN;
    }
}
