package uk.co.weltevik.minerva.model.extendedbn;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNException;
import uk.co.weltevik.minerva.model.corebn.CoreBNInconsistentEvidenceException;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.model.Connectable;
import uk.co.weltevik.minerva.util.model.ModificationLog;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Nameable;
import uk.co.weltevik.minerva.util.model.NamedFamilyMember;
import uk.co.weltevik.minerva.util.model.Progressable;
import uk.co.weltevik.minerva.util.model.Writable;

import com.singularsys.jep.JepException;
import com.singularsys.jep.PostfixMathCommandI;
import com.singularsys.jep.parser.Node;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.binaryfactorisation.AggregationDesugarer;
import uk.co.weltevik.minerva.util.nptgenerator.ExpressionParser;
import uk.co.weltevik.minerva.util.nptgenerator.Function;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.MFromN;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.NoisyAnd;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.NoisyOr;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashSet;
import javax.swing.JOptionPane;
import uk.co.weltevik.minerva.model.OutputLogHTMLWriter;
import uk.co.weltevik.minerva.model.corebn.CoreBNNode;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeNotFoundException;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Variable;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorException;
import java.util.Map;
import java.util.TreeMap;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.model.Identifier;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGenerator;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorInsufficientStateRangeException;
import java.util.Collection;
import java.util.Iterator;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import uk.co.weltevik.minerva.util.model.MinervaClassMismatchException;
import uk.co.weltevik.minerva.util.model.Notes;
import uk.co.weltevik.minerva.util.model.VariableList;
import uk.co.weltevik.minerva.util.model.DataPoint;
import java.util.ArrayDeque;
import uk.co.weltevik.minerva.model.extendedbn.util.AF;
import uk.co.weltevik.minerva.model.extendedbn.util.Graph;
import uk.co.weltevik.minerva.util.nptgenerator.CompoundSum;
import uk.co.weltevik.minerva.util.nptgenerator.MarginalFunctions;
import uk.co.weltevik.minerva.util.nptgenerator.NFold;
import uk.co.weltevik.minerva.util.nptgenerator.PointAvailability;
import uk.co.weltevik.minerva.util.nptgenerator.ScalarProbabilitySupport;
import java.util.stream.Collectors;
import uk.co.weltevik.minerva.model.corebn.CoreBNClique;
import uk.co.weltevik.minerva.model.corebn.CoreBNCliqueList;
import uk.co.weltevik.minerva.model.corebn.CoreBNJunctionTree;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeList;
import uk.co.weltevik.minerva.model.corebn.CoreBNSepset;
import uk.co.weltevik.minerva.model.corebn.CoreBNSepsetList;
import uk.co.weltevik.minerva.model.corebn.JunctionTreeTooLargeException;
import uk.co.weltevik.minerva.model.jtinspect.JunctionTreeReport;
import uk.co.weltevik.minerva.util.MachineArchitecture;

/**
 * Holds a BN's extended nodes. checkExpressions reports its findings through expressionMessages
 * and expressionStatus rather than by throwing.
 * <p>
 * Wraps one CoreBN and keeps its extended nodes in insertion order. It listens to each node added
 * through addExtendedNode(node, flag) and reports changes through its event generator.
 * <p>
 * The Extended Bayesian network is built around an underlying core Bayesian network
 * and incorporates a number of generic extensions to the type of networks that can be developed.
 * One such extension is the concept of node function relationships, which are held for each
 * ExtendedNode in the model.
 * <p>
 * A single Bayesian Network model made up of {@link ExtendedNode}
 * instances and connected to an underlying {@link CoreBN}.
 * <P>Interfaces featured by ExtendedBN include:
 * <UL>
 * <LI>{@link uk.co.weltevik.minerva.util.model.Connectable},
 * linking the ExtendedBN to an underlying core BN, specified under the
 * {@link #connCoreFileName} member variable</LI>
 * <LI>{@link uk.co.weltevik.minerva.util.model.Nameable},
 *  such that it has a name and description,</LI>
 * <LI>{@link uk.co.weltevik.minerva.util.model.NamedFamilyMember},
 * such that it may be arranged in a tree hierarchy with other
 * objects.</LI>
 * </UL>
 * <p>
 * Raw lists from getExtendedNodes and the parent and child lookups are cast to typed lists
 * throughout the class.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ExtendedBN implements ExtendedNodeListener, Nameable ,Writable,Connectable, NamedFamilyMember, Progressable{

	private Properties stats=null;
	// 1: Attributes
	
		private Hashtable<Integer, Object> finalMarginalList=new Hashtable();
	private Hashtable finalMeanList = new Hashtable();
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
	// scenario statistics keyed by "<connNodeId>_<index>"
	private HashMap scnstatsmap = new HashMap<>();
	private double version=1.3;
	List<Connectable> children = new ArrayList<Connectable>();
	int parentId = -1;
	private NameDescription name;
	/**
	 * Regex for a named indicator term, {@code Indicator(<label>, <definition>)}.
	 * Group 1 is the label (an identifier), group 2 the definition: a
	 * double-quoted string (commas allowed inside), or a single bare token up to
	 * the next comma or parenthesis. The closing parenthesis must follow the
	 * definition immediately.
	 */
	private static final Pattern INDICATOR_TERM = Pattern.compile(
			"Indicator\\s*\\(\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*,\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,()]+?)\\s*\\)");

	private static final int PROGRESS_SINGLE_UNIT=1;
	private static final int PROGRESS_COPY_EXPRESSION=3;
	private static final int PROGRESS_CUT_UPDATE_EXPRESSION=2;
	private static final double PROGRESS_PASTE_BUFFER=1.02;


	private String connCoreFileName ;
	// the Connected Bayesian Network which this Extended Bayesian Network extends	
	private CoreBN connBN;
    /**
     * The unique ID associated with this BN.
     */
    private int id;
	/**
	 * Connection identifier of this model. Files older than version 1.3
	 * fall back to the short name followed by "_" and the id.
	 */
	private String connID = "";
	/** The extended nodes held in this Bayesian model
	 * @supplierCardinality *
	 */
	private List extendedNodes;
	/**
	 * Optional per-ExtendedBN override of the entropy convergence tolerance
	 * used for simulation. Null means no override is set.
	 */
	private Double simulationEntropyConvergenceTolerance = null;
	/**
	 * Optional per-ExtendedBN override of the number of simulation iterations.
	 * Null means no override is set.
	 */
	private Integer simulationNoOfIterations = null;
	/**
	 * Optional per-ExtendedBN override of the acceptable evidence percentage
	 * used for simulation. Null means no override is set.
	 */
	private Double simulationEvidenceTolerancePercent = null;
	/**
	 * Optional per-ExtendedBN override of the split metric
	 * ("entropy" or "entropyVarianceLeverage"). Null means no override is set.
	 */
	private String splitMetric = null;
	/**
	 * Optional per-ExtendedBN override of the particle-simulation seed.
	 * Null means no override is set.
	 */
	private Long particleSeed = null;
	/**
	 * Optional per-ExtendedBN override of the particle-simulation target
	 * standard error. Null means no override is set.
	 */
	private Double particleTargetSe = null;
	/**
	 * Optional per-ExtendedBN inference-engine override: "dd" or "particle".
	 * Null means no override is set (see {@link #getEngineOverride()}).
	 */
	private String engineOverride = null;
		private List connections = new ArrayList();
	/** This is the event generator for extended BN events
	 * @supplierCardinality 0..1 
	 */
	private ExtendedBNEventGenerator extendedBNEventGenerator;
    /**
     * Passed unchanged to the propagated and evidence-retracted events; null until something sets
     * it.
     */
    private String[] propagationCallSigns = null;
	private String type = "";
	private boolean messagepassingMarkedFlag = false;
	//////////////
	// PASTE HANDLING - START
	//////////////

	/** Log of paste errors. */
	private List pasteErrorLog = new ArrayList();
	/** Flag indicating whether a critical error occurred during paste. */
	private boolean pasteErrorCritical = false;
	/*progress bar fields*/
	public static final int PROGRESSABLE_PASTE=0;

		// progress tracking for the Progressable interface
		protected int lengthOfProgressableTask = -1;
	protected int progress=0;
	protected boolean progressableTaskDone=false;
	protected boolean terminateProgressableTask=false;

	private ModificationLog modificationLog = null;

    /**
     * Must be non-null before propagate meets a core error, because both catch blocks write to it.
     */
    protected Model model = null;
    /**
     * Any messages accumulated during <code>checkExpressions</code>.
     */
    public ArrayList<String> expressionMessages = new ArrayList<>();
    /**
     * Any status values accumulated during <code>checkExpressions</code>.
     */
    public ArrayList<String> expressionStatus = new ArrayList<>();
	private double confidence=0.0;

	private boolean recordLogPE=false;
	private double logPE=0.0;

	public ExtendedBN(Model model) {
		id=0;
	        this.model=model;
	        extendedBNEventGenerator = new ExtendedBNEventGenerator();
	        // The name starts as an empty description, so getName does not return null unless null
	        // is set later.
	        this.name = new NameDescription("","");
	        extendedNodes = new ArrayList();
		this.connections = new ArrayList();
	}

	/** Creates a new ExtendedBN backed by an empty CoreBN. */
	public static ExtendedBN createEmptyExtendedBN(Model model) throws ExtendedBNException {
		return createExtendedBNFromCoreBN(model, new CoreBN(new CoreBNNodeList()));
	}

	/** Creates an ExtendedBN backed by a new empty CoreBN. */
	public static ExtendedBN createExtendedBN(Model model) throws ExtendedBNException {
		return createEmptyExtendedBN(model);
	}

	/**
	 * Creates a new ExtendedBN with the given core BN, creating an ExtendedNode of the core's type
	 * (e.g. "Boolean" gives BooleanEN) for every node of the CoreBN.
	 */
	public static ExtendedBN createExtendedBNFromCoreBN(Model model, CoreBN connBN) throws ExtendedBNException {
		ExtendedBN ebn = new ExtendedBN(model);
		try {
			ebn.connBN = connBN;
			List nodeIds = connBN.getNodeIds();
			for (int i = 0; i < nodeIds.size(); i++) {
				String connNodeId = (String) nodeIds.get(i);
				Class nodeClass = Class.forName(ExtendedBN.class.getPackage().getName() + "." + connBN.getNodeType(connNodeId) + "EN");
				Constructor constructor = nodeClass.getConstructor(new Class[] { NameDescription.class, String.class, CoreBN.class });
				ExtendedNode exNode = (ExtendedNode) constructor.newInstance(new Object[] {
						new NameDescription(connBN.getNodeDescription(connNodeId), ""), connNodeId, connBN });
				ebn.addExtendedNode(exNode, true);
			}
		} catch (Exception e) {
			throw new ExtendedBNException(e);
		}
		return ebn;
	}

	/**
	 * Creates an ExtendedBN from the given net file; the node ids heading the aesthetic properties
	 * the parser fills are replaced by the matching ExtendedNodes.
	 */
	public static ExtendedBN createExtendedBNFromNetFile(Model model, String netFile, List aestheticProperties) throws ExtendedBNException {
		try {
			ExtendedBN ebn = createExtendedBNFromCoreBN(model, new uk.co.weltevik.minerva.model.corebn.CoreBNLoader().loadCoreBN(netFile, aestheticProperties));
			List coreIDs = (List) aestheticProperties.remove(0);
			List exNodes = new ArrayList();
			for (int i = 0; i < coreIDs.size(); i++) {
				exNodes.add(ebn.getExtendedNode((String) coreIDs.get(i)));
			}
			aestheticProperties.add(0, exNodes);
			String name = uk.co.weltevik.minerva.util.io.FileHandler.getFileName(netFile);
			ebn.setName(new NameDescription(name, name));
			ebn.addModificationLogItem(new NameDescription("Loaded Net File:" + name, "Loaded Net File:" + name));
			return ebn;
		} catch (CoreBNException e) {
			throw new ExtendedBNException(e);
		}
	}

    /**
	 * retrieve the id of this extended network
     * @return
     */
    @Override
    public int getId (){
        return id;
    }

    /**
	 * set the id of this extended network and notify listeners
     * @param id
     */
    public void setId (int id){
    	 // The old id is captured before overwriting so listeners receive both values.
    	 int oldId = (this.id);
         this.id=id;
    	 this.extendedBNEventGenerator.fireExtendedBNIDChanged(this, oldId);
    }

    @Override
    public double getVersion() {
		return version;
	}

	@Override
	public void setVersion(double version) {
		this.version = version;
	}


	public List  getExtendedNodes () {
		// This returns the live list, so changes made by callers alter this network's nodes.
		return extendedNodes;
	}

	/**
	 * return first extended node with name as requested -
	 * may have several
	 */
	public ExtendedNode getExtendedNodeWithName (String name){
		List list = new ArrayList();
		for (int i = 0; i < extendedNodes.size(); i++) {
			ExtendedNode n = (ExtendedNode) extendedNodes.get(i);
			// The match ignores case and returns the earliest node in list order.
			if(n.getName().getShortDescription().equalsIgnoreCase(name)) return n;
		}
		return null;
	}

	/**
	 * return first extended node whose connected node id equals the requested identifier
	 */
	public ExtendedNode getExtendedNodeWithUniqueIdentifier (String uniqueIdentifier){
		List list = new ArrayList();
		for (int i = 0; i < extendedNodes.size(); i++) {
			ExtendedNode n = (ExtendedNode) extendedNodes.get(i);
			// The comparison calls equals on each node's own id, so a node whose connected node id
			// is null causes an exception.
			if (n.getConnNodeId().equals(uniqueIdentifier)) return n;
		}
		return null;
	}


	/**
	 * return all extended nodes with name as requested -
	 * may have several
	 */
	public List getExtendedNodes(String name){
		List list = new ArrayList();
		for (int i = 0; i < extendedNodes.size(); i++) {
			ExtendedNode n = (ExtendedNode) extendedNodes.get(i);
			if(n.getName().getShortDescription().equalsIgnoreCase(name)) list.add(n);
		}
		return list;
	}


	/**
	 * retrieve extended node object with given internal ID
	 * @param nodeId
	 * @return ExtendedNode
	 * @throws ExtendedNodeNotFoundException - if no node has the given id
	 */
	public ExtendedNode getExtendedNode (int nodeId) throws ExtendedNodeNotFoundException {
		ExtendedNode n;
		// This is a linear search over all nodes, and the first node with a matching id wins.
		for (int i = 0; i < extendedNodes.size(); i++) {
			n = (ExtendedNode) extendedNodes.get(i);
			if (n.getId()==nodeId){
				return n;
			}
		}
		throw new ExtendedNodeNotFoundException("Extended Node with id " + nodeId + " was not found in extendedNodeList.");
	}

    /**
	 * retrieve connected bayesian network object
     * @return
     */
    public CoreBN getConnBN (){
        return connBN;
    }

    /**
	 * marks the connected core node of every node that has an observation in the scenario
	 */
     public void checkallnodesEvidents(Scenario theScenario) {
    	// The cast relies on the node list being the ArrayList created in the constructor.
    	ArrayList lst=(ArrayList)this.getExtendedNodes();
    	ExtendedNode node=null;
    	Observation observation=null;
    	 	for(int i=0;i<lst.size();i++){
    	 		node=(ExtendedNode)lst.get(i);
    	 		// A failed observation lookup is treated the same as no observation.
    	 		try { observation = theScenario.getObservation(this.id, node.getId()); }
    	 		catch (Exception e) { observation = null; }
    	 		if (observation != null) {
                    try {
                        // This only ever sets the flag; nodes without an observation keep whatever
                        // value they already had.
                        node.getConnBn().getNodeWithAltId(node.getConnNodeId()).hasObs = true;
                    } catch (Exception e) {
                    }
                }

    	 	}
     }
	/**
	 * setup/define id of connected bayesian network with given id
     * @param id
     */
    public void setConnID (String id){
    	this.connID=id;
    }
    /**
	 * get id of connected bayesian network
     * @return
     */
    public String getConnID (){
    	return this.connID;
    }
    public List getConnNodeIds(List nodes){
		List connNodeIds= new ArrayList();
		// The result keeps the order of the input list, and duplicates are kept.
		for (int i=0; i<nodes.size(); i++) {
			ExtendedNode node= (ExtendedNode) nodes.get(i);
			connNodeIds.add(node.getConnNodeId());
		}
		return connNodeIds;
	}
    /**
	 * setup/define connected bayesian network and pass it on to every node
     * @param connBN
     */
    public void setConnBN (CoreBN connBN){
        // Only nodes already in the list get the network; nodes added later must be given it
        // separately.
        this.connBN=connBN;
        for (int i=0;i<extendedNodes.size();i++) {
			ExtendedNode exNode=(ExtendedNode)extendedNodes.get(i);
			exNode.setConnBn(connBN);
		}
    }

   	/**
	 * Gets the name with a description
	 */
    @Override
    public NameDescription getName (){
        return name;
    }

	/**
	 * Sets the name with a description
	 */
    @Override
    public void setName (NameDescription name){
        this.name=name;
    	// The event fires after assignment, so listeners see the new name.
    	this.extendedBNEventGenerator.fireExtendedBNNameDescriptionChanged(this);
    }

    public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isMessagepassingMarkedFlag() {
		return messagepassingMarkedFlag;
	}

	public void setMessagepassingMarkedFlag(boolean messagepassingMarkedFlag) {
		this.messagepassingMarkedFlag = messagepassingMarkedFlag;
	}

	/**
	 * Checks whether an extended BN has a ContinuousEN which isDynamicallyDiscretisable
	 */
    public boolean hasDDNodes (){
    	for (int i=0; i<extendedNodes.size(); i++) {
    		if(extendedNodes.get(i) instanceof ContinuousEN){
    			ContinuousEN exNode=(ContinuousEN)extendedNodes.get(i);
    			if(exNode.isDynamicallyDiscretisable()){
    				return true;
    			}
    		}
		}
		return false;
    }

	/**
	 * Checks whether an extended BN has a RankedEN
	 */
    public boolean hasRankedNodes (){
    	for (int i=0; i<extendedNodes.size(); i++) {
    		if(extendedNodes.get(i) instanceof RankedEN){
    			return true;
    		}
		}
		return false;
    }


    /**
	 * Checks whether an extended BN has a ContinuousEN in function mode 1 or 2
	 */
    public boolean hasStatisticalNodes (){
		for (int i = 0; i < extendedNodes.size(); i++) {
			if(extendedNodes.get(i) instanceof ContinuousEN){
				ContinuousEN exNode = (ContinuousEN) extendedNodes.get(i);
				if(exNode.getFunctionMode() == 1 ||
						exNode.getFunctionMode() == 2){
					return true;
				}
			}
		}
        return false;
    }


	/**
	 * Retracts all evidence entered in the extended BN
	 */
	public void retractAllEvidence(boolean fireUpExtendedNodeEvent) throws ExtendedBNException, InconsistentEvidenceException{
		try {
			if (connBN == null) {
				this.extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this, true);
			}
			this.connBN.retractAllEvidence();

			// When false, evidence is still retracted in the core network, but no node or network
			// events are fired.
			if (!fireUpExtendedNodeEvent) {
				return;
			}

			for (int i = 0; i < extendedNodes.size(); i++) {
				ExtendedNode n = (ExtendedNode) extendedNodes.get(i);
				n.fireMarginalsChangedEvent();
			}

			this.extendedBNEventGenerator.fireExtendedBNAllEvidenceRetracted(this, propagationCallSigns);
		} catch (CoreBNException e) {
			throw new ExtendedBNException(e);
		} catch (CoreBNInconsistentEvidenceException e) {
			throw new InconsistentEvidenceException("Inconsistent evidence", e);
		}
	}


    /**
	 * a readable example state label for {@code node}, for use in an Indicator-hint.
	 */
	private static String firstStateLabel(ExtendedNode node) {
		try {
			List states=node.getExtendedStates();
			// A placeholder is returned when the node has no states or they cannot be read.
			if(states==null||states.isEmpty()) return "<state>";
			return ((ExtendedState)states.get(0)).getName().getShortDescription();
		} catch(Exception e) {
			return "<state>";
		}
	}

	/**
	 * the parameter as a double if it is a bare number literal, else null.
	 */
	private static Double literalDouble(Object param) {
		if(param==null) return null;
		try {
			// The text is trimmed first, so " 2.5 " gives 2.5; text that is not a number, such as
			// "x", gives null.
			return Double.parseDouble(String.valueOf(param).trim());
		} catch(NumberFormatException nfe) {
			return null;
		}
	}

	/**
	 * the state/value list for {@code node} (at most 8 entries), for use in an Indicator-hint;
	 * empty when it cannot be read. State names for a ranked or labelled node, numeric values otherwise.
	 */
	private static String indicatorHint(ExtendedNode node) {
		try {
			List states=node.getExtendedStates();
			if(states==null||states.isEmpty()) return "";
			// Any node that is neither labelled nor ranked is listed by numeric value.
			boolean numeric = !(node instanceof LabelledEN) && !(node instanceof RankedEN);
			StringBuilder sb=new StringBuilder();
			int shown=0;
			for(int i=0;i<states.size()&&shown<8;i++) {
				ExtendedState es=(ExtendedState)states.get(i);
				String piece;
				if(!numeric) {
					piece=es.getName().getShortDescription();
				} else {
					double v=es.getNumericalValue();
					// Whole, finite values print without a decimal part, so 3.0 shows as "3" and
					// 2.5 as "2.5"; infinities are kept out of the long cast, which would turn
					// them into Long.MAX_VALUE or Long.MIN_VALUE.
					piece=(v==Math.rint(v)&&!Double.isInfinite(v))?String.valueOf((long)v):String.valueOf(v);
				}
				// Empty or null labels are skipped and do not count toward the limit of 8.
				if(piece==null||piece.length()==0) continue;
				if(shown>0) sb.append(", ");
				sb.append(piece);
				shown++;
			}
			if(shown==0) return "";
			// The ellipsis is added whenever fewer pieces were shown than there are states, so
			// skipped empty labels also trigger it, e.g. 3 states with one empty label gives two
			// pieces and an ellipsis.
			String more=(states.size()>shown)?", \u2026":"";
			return numeric?(" \u2014 its values are "+sb+more):(" \u2014 its states are "+sb+more);
		} catch(Exception ignore) {
			return "";
		}
	}

    /**
     * Performs a consistency check. Sets messages for any problems found.
     *
     * @throws uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException
     */
    public void checkExpressions() throws ExtendedBNException, com.singularsys.jep.JepException {

        // Scratch pair reused for every problem found. Each problem adds exactly one entry to
        // expressionMessages and one "notok" to expressionStatus, so the two lists stay aligned
        // index by index. Keep that pairing in any new check.
        String[] message = {"empty", "ok"};
        // Cleared first so the lists describe only this run.
        expressionStatus.clear();
        expressionMessages.clear();

        // firstly check that the NPT is not all zeros or any negative (applies
        // to ALL NODES
        String checkNPTsNotOK = isNPTallZerosOrAnyNegative();
        // null means every NPT passed. Otherwise the value is the name of the first node that
        // failed.
        if (checkNPTsNotOK != null) { // not OK
            message[0] = "The NPT for node \"" + checkNPTsNotOK + "\" contains negative values or is all zero.";
            message[1] = "notok";
            expressionMessages.add(message[0]);
            expressionStatus.add(message[1]);
        }

        // Marginal functions must not depend on one another.
        checkMarginalFunctionsAcyclic();

        // now check the expressions
        for (int i = 0; i < extendedNodes.size(); i++) {
            // Collected across all functions of this node, so the unused-parent check sees every
            // token the node's expressions mention.
            Set<String> parsedTokens = new TreeSet<>();
            ExtendedNode node = (ExtendedNode) extendedNodes.get(i);
            // A node whose only function is Comparative(DecisionUniform()) skips every check. The
            // "" + prefix turns a null function into the string "null", so the comparison cannot
            // throw.
            if (node.getFunctionMode() == 1 &&
                    "Comparative(DecisionUniform())".equals("" + node.getCurrentNodeFunction())) {
                continue;
            }
            List parentNames = new ArrayList();
            List parents = getParentNodes(node); // might not be the actual parents. could be function nodes
            for (int j = 0; j < parents.size(); j++) {
                ExtendedNode parent = (ExtendedNode) parents.get(j);
                String altId = parent.getConnNodeId();
                parentNames.add(altId);
                // Reserved words cannot be used as node IDs because each parent ID becomes a
                // parser variable.
                if (isReservedKeyword(altId)) { // don't allow any reserved keywords as parent names
                    message[0] = "Node `" + parent.getName().getShortDescription() + "` is using a reserved keyword `" + altId + "` as ID, please refer to the User Manual for the list of all reserved keywords.";
                    message[1] = "notok";
                    expressionMessages.add(message[0]);
                    expressionStatus.add(message[1]);
                    node.setNptReCalcRequired(true);
                }
            }
            int expressionType = node.getFunctionMode();

            // Mode 0 has no expression, which a dynamically discretisable node needs.
            if (expressionType == 0 && node instanceof ContinuousEN &&
                    ((ContinuousEN) node).isDynamicallyDiscretisable()) {
                boolean DDnode = true;
                if (DDnode) {
                    message[0] = "Node is a simulation node but does not have an expression " + node.getName();
                    message[1] = "notok";
                    expressionMessages.add(message[0]);
                    expressionStatus.add(message[1]);
                    node.setNptReCalcRequired(true);
                }
            }

            List functions = new ArrayList();

            // Mode 1 checks the single current function and mode 2 the per-partition functions.
            // Any other mode leaves the list empty, so the per-function checks below do nothing
            // for it.
            switch (expressionType) {

                case 1:
                    ExtendedNodeFunction enf1 = node.getCurrentNodeFunction();

                    functions.add(enf1);

                    if (functions.isEmpty()) {
                        message[0] = "Empty expression in node " + node.getName();
                        message[1] = "notok";
                        expressionMessages.add(message[0]);
                        expressionStatus.add(message[1]);
                        node.setNptReCalcRequired(true);
                    }

                    break;

                case 2:
                    List extendedNodeFunctions = node.getCurrentPartitionedModelNodeFunctions();
                    List partitionModelNodes = new ArrayList();
                    partitionModelNodes = node.getCurrentPartitionedParentModelNodes();
                    int parentNodeCombinations = 1;

                    // count the state combinations of the partitioning parents
                    for (int j = 0; j < partitionModelNodes.size(); j++) {
                        ExtendedNode parentNode = (ExtendedNode) partitionModelNodes.get(j);

                        // TODO now check that all of the states are accounted for in MFN depending on parent discretisations
                        List nodeStates = parentNode.getExtendedStates();

                        // Product of the partitioning parents' state counts. For example, parents
                        // with 2 and 3 states give 6 combinations, which the check below compares
                        // against the number of partition functions.
                        parentNodeCombinations = nodeStates.size() * parentNodeCombinations;
                    }

                    // A partitioned expression with no partitioning parents is reported as empty.
                    if (partitionModelNodes.size() == 0) {
                        message[0] = "Empty expression in node " + node.getName();
                        message[1] = "notok";
                        expressionMessages.add(message[0]);
                        expressionStatus.add(message[1]);
                        node.setNptReCalcRequired(true);
                    }

                    // Fewer functions than parent state combinations means some partition has no
                    // expression.
                    if (parentNodeCombinations > extendedNodeFunctions.size()) {
                        message[0] = "Empty expression in node " + node.getName();
                        message[1] = "notok";
                        expressionMessages.add(message[0]);
                        expressionStatus.add(message[1]);
                        node.setNptReCalcRequired(true);
                    }

                    for (int j = 0; j < extendedNodeFunctions.size(); j++) {
                        ExtendedNodeFunction enf2 = (ExtendedNodeFunction) extendedNodeFunctions.get(j);
                        functions.add(enf2);
                    }
                    if (functions.isEmpty()) {
                        message[0] = "Empty expression in node " + node.getName();
                        message[1] = "notok";
                        expressionMessages.add(message[0]);
                        expressionStatus.add(message[1]);
                        node.setNptReCalcRequired(true);
                    }

                    break;
            }
            // Flag Indicator(parent, state) terms that can never match the parent's states.
            for (int f = 0; f < functions.size(); f++) {
                ExtendedNodeFunction enfInd = (ExtendedNodeFunction) functions.get(f);
                // Null functions or parameter lists, and parameters that are not strings, are
                // skipped rather than reported.
                if (enfInd == null || enfInd.getParameters() == null) continue;
                for (int p = 0; p < enfInd.getParameters().size(); p++) {
                    Object rawParam = enfInd.getParameters().get(p);
                    if (!(rawParam instanceof String)) continue;
                    Matcher mInd = INDICATOR_TERM.matcher((String) rawParam);
                    while (mInd.find()) {
                        String indParentId = mInd.group(1);
                        // Trimmed so the quote and number tests below ignore surrounding spaces.
                        String indTarget = mInd.group(2).trim();

                        ExtendedNode indParent = null;
                        for (int q = 0; q < parents.size(); q++) {
                            ExtendedNode cand = (ExtendedNode) parents.get(q);
                            if (indParentId.equals(cand.getConnNodeId())) {
                                indParent = cand;
                                break;
                            }
                        }
                        // An Indicator naming something other than a parent is left for the parser
                        // to report.
                        if (indParent == null) continue;

                        // A label must be wrapped in double quotes and be at least two characters
                        // long, so a lone `"` is neither a label nor a number.
                        boolean targetIsLabel = indTarget.length() >= 2 && indTarget.startsWith("\"") && indTarget.endsWith("\"");
                        boolean targetIsNumber = false;
                        if (!targetIsLabel) {
                            try { Double.parseDouble(indTarget); targetIsNumber = true; } catch (NumberFormatException nfe) { targetIsNumber = false; }
                        }
                        if (!targetIsLabel && !targetIsNumber) continue;   // not a recognisable comparison; leave to the parser

                        // Only the two mismatched pairings are flagged here. A label against a
                        // labelled parent, or a number against a numeric parent, passes.
                        boolean parentIsLabelValued = (indParent instanceof LabelledEN);
                        if (!parentIsLabelValued && targetIsLabel) {
                            // Numeric parent compared to a state label — match it against the declared state names.
                            String want = indTarget.substring(1, indTarget.length() - 1);
                            boolean named = false;
                            for (Object stObj : indParent.getExtendedStates()) {
                                ExtendedState st = (ExtendedState) stObj;
                                if (want.equals(st.getName().getShortDescription())) { named = true; break; }
                                try { if (Double.parseDouble(want) == st.getNumericalValue()) { named = true; break; } } catch (NumberFormatException e) { }
                            }
                            if (!named) {
                                message[0] = "Indicator(" + indParentId + ", " + indTarget + ") in node "
                                        + node.getName().getShortDescription() + " can never match: " + indTarget
                                        + " is not a state of `" + indParentId + "`" + indicatorHint(indParent) + ".";
                                message[1] = "notok";
                                expressionMessages.add(message[0]);
                                expressionStatus.add(message[1]);
                                node.setNptReCalcRequired(true);
                            }
                        } else if (parentIsLabelValued && targetIsNumber) {
                            // Labelled parent compared to a bare number — the data it carries is a
                            // state label, which this comparison can never equal.
                            message[0] = "Indicator(" + indParentId + ", " + indTarget + ") in node "
                                    + node.getName().getShortDescription() + " can never match: `" + indParentId
                                    + "` is a labelled node, so its states reach the expression as a state label."
                                    + " Name the state instead, e.g. Indicator(" + indParentId + ", \"" + firstStateLabel(indParent) + "\")"
                                    + indicatorHint(indParent) + ".";
                            message[1] = "notok";
                            expressionMessages.add(message[0]);
                            expressionStatus.add(message[1]);
                            node.setNptReCalcRequired(true);
                        }
                    }
                }
            }
            // Validate the argument count, scale and cutpoint order of Probit functions.
            for (int f = 0; f < functions.size(); f++) {
                ExtendedNodeFunction enfP = (ExtendedNodeFunction) functions.get(f);
                // Matches only the exact name "Probit". A null parameter list counts as zero
                // arguments supplied.
                if (enfP == null || !"Probit".equals(enfP.getName())) continue;
                List paramsP = enfP.getParameters();
                int supplied = (paramsP == null) ? 0 : paramsP.size();
                int k = node.getExtendedStates().size();
                // One linear predictor, one scale, then one cutpoint per boundary between states.
                // For example, a 3-state node needs 2 + 2 = 4 arguments, and a 2-state node needs
                // 3.
                int required = 2 + (k - 1);
                if (supplied != required) {
                    message[0] = "Probit in node " + node.getName().getShortDescription()
                            + " requires exactly " + required + " arguments for a " + k + "-state node"
                            + " \u2014 the linear predictor, the scale, then " + (k - 1) + " cutpoint(s)"
                            + " \u2014 but " + supplied + " were supplied. The scale is mandatory:"
                            + " write 1 for standard probit.";
                    message[1] = "notok";
                    expressionMessages.add(message[0]);
                    expressionStatus.add(message[1]);
                    node.setNptReCalcRequired(true);
                    // Skips the scale and cutpoint checks for this function, because with the
                    // wrong count the indexes read below may not exist.
                    continue;
                }
                Double litSigma = literalDouble(paramsP.get(1));
                // Written as !(x > 0) so that zero, negatives and NaN are all rejected. A scale
                // that is not a literal number comes back as null and is not checked here.
                if (litSigma != null && !(litSigma > 0.0)) {
                    message[0] = "Probit in node " + node.getName().getShortDescription()
                            + " has scale " + litSigma + ". The scale must be a positive number.";
                    message[1] = "notok";
                    expressionMessages.add(message[0]);
                    expressionStatus.add(message[1]);
                    node.setNptReCalcRequired(true);
                }
                Double previous = null;
                for (int c = 2; c < supplied; c++) {
                    Double cut = literalDouble(paramsP.get(c));
                    // A non-literal cutpoint resets the comparison. For example, 1, x, 0 is not
                    // flagged, because 0 is only compared with a literal that directly precedes
                    // it.
                    if (cut == null) { previous = null; continue; }  // not a literal to compare
                    // Equal cutpoints fail as well, since the order must be strictly increasing.
                    // Only the first out-of-order pair is reported.
                    if (previous != null && !(cut > previous)) {
                        message[0] = "Probit in node " + node.getName().getShortDescription()
                                + " requires strictly increasing cutpoints, but " + cut
                                + " does not exceed " + previous + ". Out of order, the bands overlap"
                                + " and every probability is wrong.";
                        message[1] = "notok";
                        expressionMessages.add(message[0]);
                        expressionStatus.add(message[1]);
                        node.setNptReCalcRequired(true);
                        break;
                    }
                    previous = cut;
                }
                // Bands map onto states in declared order, so the states of a
                // DiscreteRealEN must be declared in increasing numerical order.
                if (node instanceof DiscreteRealEN) {
                    double prevValue = Double.NEGATIVE_INFINITY;
                    for (Object stObj : node.getExtendedStates()) {
                        double v = ((ExtendedState) stObj).getNumericalValue();
                        // Starts from negative infinity, so the first state always passes unless
                        // its value is itself negative infinity. Equal values count as out of
                        // order.
                        if (v <= prevValue) {
                            message[0] = "Probit in node " + node.getName().getShortDescription()
                                    + " maps its ordered bands onto states in declared order, but this"
                                    + " node's states are not declared in increasing numerical order ("
                                    + v + " follows " + prevValue + ")."
                                    + " Reorder the states so the ordinal direction is unambiguous.";
                            message[1] = "notok";
                            expressionMessages.add(message[0]);
                            expressionStatus.add(message[1]);
                            node.setNptReCalcRequired(true);
                            break;
                        }
                        prevValue = v;
                    }
                }
            }
            // When truncation is enabled, report functions whose truncation window
            // cannot be applied to this node. See Function.carriesTruncationWindow.
            if (Model.DISTRIBUTION_TRUNCATION) {
                for (int f = 0; f < functions.size(); f++) {
                    ExtendedNodeFunction enfT = (ExtendedNodeFunction) functions.get(f);
                    if (enfT == null || enfT.getName() == null || enfT.getParameters() == null) continue;
                    // Only functions whose name and argument count carry a truncation window are
                    // asked for a refusal reason.
                    if (!Function.carriesTruncationWindow(enfT.getName(), enfT.getParameters().size())) continue;
                    String refusal = Function.truncationRefusalReason(enfT.getName(), node, parents.size());
                    if (refusal != null) {
                        message[0] = refusal;
                        message[1] = "notok";
                        expressionMessages.add(message[0]);
                        expressionStatus.add(message[1]);
                        node.setNptReCalcRequired(true);
                    }
                }
            }
            // Parents still in this list at the end are reported as unused. The list is only
            // filled for expression modes that are not Comparative. Partitioning parents are
            // removed up front because partitioning already counts as using them.
            List<ExtendedNode> parentsCopy = new ArrayList<>();
            if (expressionType != 0
                    && !node.containsFunctionOfType("Comparative")) {
                parentsCopy = new ArrayList<>(parents);
                parentsCopy.removeAll(node.getPartitionedExpressionModelNodes());
            }
            for (int k = 0; k < functions.size(); k++) {
                ExtendedNodeFunction enf = (ExtendedNodeFunction) functions.get(k);
                ExpressionParser parser = ExpressionParser.getNewInstance();
                // add the parent names as variables
                parentNames.stream().forEach(parentName -> {
                    try {
                        String parent_id = (String) parentName;
                        ExtendedNode parent_en = getExtendedNodeWithUniqueIdentifier(parent_id);
                        if (parent_en instanceof LabelledEN) {
                            String state = ((ExtendedState) ((LabelledEN) getExtendedNodeWithUniqueIdentifier(parent_id)).getExtendedStates().get(0)).getName().getShortDescription();
                            parser.addVariable(parent_id, state);
                        } else {
                            parser.addVariable(parent_id, 0.0);
                        }
                    } catch (com.singularsys.jep.JepException e) {
                    }
                });

                // declare the node arguments of node-referencing functions
                declareNodeReferenceArguments(parser, enf);

                // declare this node's expression variables
                parser.addVariableVars(node.getExpressionVariables().getVariables());

                // check if the node is still connected to the parent
                String nodeId = node.getConnNodeId();
                // A parent counts as connected only if its BN lists this node's ID among its
                // children. Any exception while looking this up, such as a missing list, counts as
                // not connected.
                for (int j = 0; j < parents.size(); j++) {
                    ExtendedNode parentNode = (ExtendedNode) parents.get(j);

                    String altId = ((ExtendedNode) parents.get(j)).getConnNodeId();
                    Boolean parentNodeFound = false;
                    try {
                        String[] childIdsForParent = parentNode.getConnBn().getChildrenIds(altId);
                        for (int l = 0; l < childIdsForParent.length; l++) { // loop over children of candidate parent
                            String id = childIdsForParent[l];
                            if (id.equals(nodeId)) {
                                parentNodeFound = true;
                                break;
                            }
                        }
                    } catch (Exception e) { // catch any discrepancies like list does not exist.
                    }

                    if (!parentNodeFound) {
                        message[0] = "Node corrupted with one or more spurious parent nodes " + node.getName() + ". \n\n" + "Please delete and recreate node.";
                        message[1] = "notok";
                        expressionMessages.add(message[0]);
                        expressionStatus.add(message[1]);
                        node.setNptReCalcRequired(true);
                    }
                }
                // a node without any expression cannot be checked further
                if (node.getPartitionedExpressions().isEmpty() && node.getExpression() == null) {
                    message[0] = "Empty expression in node " + node.getName();
                    message[1] = "notok";
                    expressionMessages.add(message[0]);
                    expressionStatus.add(message[1]);
                    node.setNptReCalcRequired(true);
                    break;
                }
                if (enf == null) {
                    return;
                }
                // Translate legacy function names to their current equivalents.
                migrateLegacyFunctionName(enf);
                // try check for certain operators allowed in certain node types
                String basicFunction = enf.getName();

                // try check that all functions used are allowed
                if (Arrays.binarySearch(node.getSupportedFunctionTypes(), basicFunction) < 0) { // function not found in the list
                    if (Logger.isDebugMode()) {
                        Logger.out().println("Allowed: " + Arrays.toString(node.getSupportedFunctionTypes()));
                        Logger.out().println("func to check:" + basicFunction);
                    }
                    message[0] = "Unsupported function '" + basicFunction + "'. To see the list of functions allowed for this node type, go to node properties and open Node Probability Table tab.";
                    expressionMessages.add("Invalid expression(s) in node: " + node.getName().getShortDescription() + " [" + node.getConnNodeId() + "]: " + "\n" + message[0]);
                    node.setNptReCalcRequired(true);
                    message[1] = "notok";
                    expressionStatus.add(message[1]);
                }

                List params = enf.getParameters();
                if (params.isEmpty()) {
                    message[0] = "Empty expression in node " + node.getName();
                    message[1] = "notok";
                    expressionMessages.add(message[0]);
                    expressionStatus.add(message[1]);
                    node.setNptReCalcRequired(true);
                }

                for (int l = 0; l < params.size(); l++) { // now parse each expression
                    // Parameters are read as Strings here.
                    String expression = (String) params.get(l);

                    // An empty parameter is reported, but it is still passed through the checks
                    // and the parse below.
                    if (expression.isEmpty()) {
                        message[0] = "Empty expression in node "
                                + node.getName();
                        message[1] = "notok";
                        expressionMessages.add(message[0]);
                        expressionStatus.add(message[1]);
                        node.setNptReCalcRequired(true);
                    }

                    if (node.containsFunctionOfType("Comparative")) {
                        String firstSevenChtrs = null;
                        String firstEightChtrs = null;
                        // Shorter expressions are used whole, so the prefix comparisons below
                        // cannot throw.
                        if (expression.length() >= 7) {
                            firstSevenChtrs = expression.substring(0, 7);
                        } else {
                            firstSevenChtrs = expression;
                        }
                        if (expression.length() >= 8) {
                            firstEightChtrs = expression.substring(0, 8);
                        } else {
                            firstEightChtrs = expression;
                        }

                        switch (expressionType) {
                            case 1:
                                if (expression.length() > 5) {
                                    int numberNonBooleanParents = 0;
                                    // The match is case-sensitive and only at the start of the
                                    // expression.
                                    if (firstSevenChtrs.equals("noisyor") || firstEightChtrs.equals("noisyand")) {
                                        for (int j = 0; j < parents.size(); j++) {
                                            ExtendedNode parentNode = (ExtendedNode) parents.get(j);
                                            if (!(parentNode instanceof BooleanEN)) {
                                                numberNonBooleanParents++;
                                            }
                                        }
                                        if (numberNonBooleanParents > 0) {
                                            message[0] = "Illegal noisyOR or noisyAND comparative expression in node " + node.getName();
                                            message[1] = "notok";
                                            expressionMessages.add(message[0]);
                                            expressionStatus.add(message[1]);
                                            node.setNptReCalcRequired(true);
                                        }
                                    }
                                }
                                // falls through to the partitioned check
                            case 2:
                                List partitionModelNodes = new ArrayList();
                                partitionModelNodes = node.getCurrentPartitionedParentModelNodes();
                                if (expression.length() > 5) {
                                    int numberNonBooleanParents = 0;
                                    if (firstSevenChtrs.equals("noisyor") || firstEightChtrs.equals("noisyand")) {
                                        for (int j = 0; j < parents.size(); j++) {
                                            ExtendedNode parentNode = (ExtendedNode) parents.get(j);
                                            boolean nodeIsPartitionNode = false;
                                            for (int m = 0; m < partitionModelNodes.size(); m++) {
                                                if (partitionModelNodes.get(m) == parentNode) {
                                                    nodeIsPartitionNode = true;
                                                }
                                            }
                                            // Partitioning parents may be non-Boolean. Only the
                                            // other parents must be BooleanEN for noisyor or
                                            // noisyand.
                                            if (!(parentNode instanceof BooleanEN) && !nodeIsPartitionNode) {
                                                numberNonBooleanParents++;
                                            }
                                        }
                                        if (numberNonBooleanParents > 0) {
                                            message[0] = "Illegal noisyOR or noisyAND comparative expression in node " + node.getName();
                                            message[1] = "notok";
                                            expressionMessages.add(message[0]);
                                            expressionStatus.add(message[1]);
                                            node.setNptReCalcRequired(true);
                                        }
                                    }
                                }
                                break;
                        }
                        // An expression that is only a parent ID is rejected. parentNames is in
                        // the same order as parents.
                        for (int g = 0; g < parents.size(); g++) {
                            if (expression.equals(parentNames.get(g))) {
                                message[0] = "Illegal comparative expression in node " + node.getName();
                                message[1] = "notok";
                                expressionMessages.add(message[0]);
                                expressionStatus.add(message[1]);
                                node.setNptReCalcRequired(true);
                            }
                        }
                    }

                    // Only a leading "if(" or "if " is caught. The length test keeps substring(0,
                    // 3) in range.
                    if (!node.containsFunctionOfType("Comparative") && expression.length() > 2) {
                        String firstThreeChtrs = expression.substring(0, 3);
                        if ((firstThreeChtrs.equals("if(")) || (firstThreeChtrs.equals("if "))) {
                            message[0] = "Illegal comparative (if) expression in node " + node.getName() + "\n\nRecommend using partitioned NPT and creating labelled/boolean parents to replace comparative.";
                            message[1] = "notok";
                            expressionMessages.add(message[0]);
                            expressionStatus.add(message[1]);
                            node.setNptReCalcRequired(true);
                        }
                    }
                    // check for rank node expressions in continuous nodes
                    if (node instanceof ContinuousEN && !(node instanceof RankedEN)) {
                        // we've got a node with a numeric prior dist
                        if (expression.length() > 10) {
                            String firstSixChtrs = expression.substring(0, 6);
                            String firstFiveChtrs = expression.substring(0, 5);
                            String firstTenChtrs = expression.substring(0, 10);

                            if ((firstSixChtrs.equals("wmean("))
                                    ||
                                    (firstFiveChtrs.equals("wmax("))
                                    ||
                                    (firstFiveChtrs.equals("wmin("))
                                    ||
                                    (firstTenChtrs.equals("mixminmax("))) {
                                message[0] = "Illegal ranked node operator in node " + node.getName();
                                message[1] = "notok";
                                expressionMessages.add(message[0]);
                                expressionStatus.add(message[1]);
                                node.setNptReCalcRequired(true);
                            }
                        }
                    }

                    // Each parameter is parsed before the distribution and arithmetic-comparative
                    // functions are added to this parser. The whole function text is parsed only
                    // after they have been added, at the step further down.
                    try {
                        Node parsedExpression = parser.parse(expression);

                        parsedTokens.addAll(ExpressionParser.getAllParsedTokens(parsedExpression));

                    } catch (Exception e) {
                        if (Logger.isDebugMode()) {
                            e.printStackTrace(Logger.err());
                        }
                        message[0] = e.getMessage();
                        // typically results in something like: Undeclared variables found: [a]. Use jep.setAllowUndeclared() to allow undeclared variables.
                        expressionMessages.add("Invalid expression in " + node.getName().getShortDescription() + " [" + node.getConnNodeId() + "]: " + message[0].replace(". Use jep.setAllowUndeclared() to allow undeclared variables.", ""));
                        node.setNptReCalcRequired(true);
                        message[1] = "notok";
                        expressionStatus.add(message[1]);
                    }
                }
                // Parses the whole function call text, not the individual parameters, so the
                // function name itself must also be known to the parser.
                String expression_to_parse = enf.toString();

                parser.addDistributionFunctions();
                parser.addArithmeticComparativeFunctions();
                // the functions with spaces should be replaced with spaces removed, e.g. t distribution -> tdistribution
                for (String fname : ExpressionParser.parsed_functions) {
                    if (fname.contains(" ")) {
                        // replaceAll treats fname as a regular expression.
                        expression_to_parse = expression_to_parse.replaceAll(fname, fname.replace(" ", ""));
                    }
                }

                try {

                    Node parsedExpression = parser.parse(expression_to_parse);
                    if (parentsCopy.size() > 0) {
                        parsedTokens.addAll(ExpressionParser.getAllParsedTokens(parsedExpression));
                        // an expression with a parent token counts as using every parent
                        if (AggregationDesugarer.containsParentToken(expression_to_parse)) {
                            // A parent token stands for all parents, so nothing is left to report
                            // as unused.
                            parentsCopy.clear();
                        }
                        // Drops every parent whose ID appears among the tokens parsed so far for
                        // this node. That includes the per-parameter parses, so a parent used in
                        // any function of the node counts as used.
                        parentsCopy.removeIf(n -> {
                            if (parsedTokens.contains(n.getConnNodeId())) {
                                return true;
                            }
                            return false;
                        });
                    }
                    // Now, a list of states

                    if ("Comparative".equals(enf.getName())) {
                        Object evaluation = parser.evaluate(parsedExpression);
                        if (evaluation instanceof List) {
                            List evlist = (List) evaluation;
                            // let NoisyOR or NoisyAND to output a single probability
                            boolean allow_double_resolution = false;
                            // The first child of the parsed root is the outer function call. Its
                            // command decides which single-value results are accepted.
                            PostfixMathCommandI pmci = (parsedExpression.jjtGetChild(0)).getPFMC();
                            if (pmci != null) {
                                allow_double_resolution = pmci instanceof NoisyAnd || pmci instanceof NoisyOr;
                            }
                            // NoisyAnd and NoisyOr may return one probability, and MFromN one
                            // integer count. Any other result must be a list of state names.
                            if (allow_double_resolution && evlist.size() == 1 && evlist.get(0) instanceof Double) {
                                // nothing to do
                            } else if (pmci instanceof MFromN && evlist.size() == 1 && evlist.get(0) instanceof Integer) {
                                // nothing to do
                            } else {
                                // now check that all evaluated objects are strings, not Boolean
                                for (Object ev : evlist) {
                                    // A Boolean result means the expression is a bare condition
                                    // rather than something that selects a state.
                                    if (ev instanceof Boolean) {
                                        throw new com.singularsys.jep.JepException("Expression evaluates to `" + ev + "`, which is a true/false condition rather than a state of this node." + " Use if(<condition>, \"<state>\", \"<other state>\") to pick a state.");
                                    }
                                }
                                // now check that returned object belongs to the nodes' state
                                List<String> evlist_strings = new ArrayList<>();
                                List<String> node_states = new ArrayList<>();
                                node.getExtendedStates().stream().forEach(s -> node_states.add(((ExtendedState) s).getName().getShortDescription()));
                                evlist.stream().forEach(e -> evlist_strings.add("" + e));
                                // Compares string forms, so every evaluated value must exactly
                                // match one of this node's state names.
                                if (!node_states.containsAll(evlist_strings)) {
                                    if (Logger.isDebugMode()) {
                                        Logger.out().println("Expression: " + enf.toString());
                                        Logger.out().println("Evaluated as: " + evlist_strings);
                                        Logger.out().println(evlist_strings + " not contained in " + node_states);
                                    }
                                    throw new com.singularsys.jep.JepException("Expression may evaluate to `" + evlist_strings.get(0) + "`, which is not a state of this node");
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    if (Logger.isDebugMode()) {
                        e.printStackTrace(Logger.err());
                    }
                    message[0] = e.getMessage().replace(". Use jep.setAllowUndeclared() to allow undeclared variables.", "");

                    expressionMessages.add("Invalid expression in Bayesian network \"" + getName().getShortDescription() + "\", node: " + node.getName().getShortDescription() + " [" + node.getConnNodeId() + "]: " + message[0]);
                    node.setNptReCalcRequired(true);
                    message[1] = "notok";
                    expressionStatus.add(message[1]);
                }
            }
            // Parents not used by any expression, partitioning or parent token are listed, one per
            // line, with name and ID.
            if (!parentsCopy.isEmpty()) {
                StringBuffer error_message = new StringBuffer();
                error_message.append("The following parents are not used in NPT expression(s):");
                parentsCopy.stream().forEach(n -> error_message.append("\n").append(n.getName().getShortDescription() + " [" + n.getConnNodeId() + "]"));
                error_message.append("\n");
                error_message.append("You should either remove them as parents (i.e. remove the link to " + node.getName().getShortDescription() + ") or ensure they are used in the expression(s) or for partitioning.");
                message[0] = error_message.toString();

                expressionMessages.add("Invalid expression(s) in node: " + node.getName().getShortDescription() + " [" + node.getConnNodeId() + "]: " + "\n" + message[0]);
                node.setNptReCalcRequired(true);
                message[1] = "notok";
                expressionStatus.add(message[1]);
            }
        }
    }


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
                        px.subList(numOfPartitions, px.size()).clear();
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
                    px.subList(numOfPartitions, px.size()).clear();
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
        mfc.generateNPT(autoExtendStateRanges, autoRestrictStateRanged, imitateNewEvidence, false);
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
        mfc.generateNPT(autoExtendStateRanges, autoRestrictStateRanges, imitateNewEvidence, false);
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
                    calculateLengthOfProgressableTask(PROGRESSABLE_PASTE, attributes);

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
                                updateCurrentProgress(PROGRESS_SINGLE_UNIT);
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

	/** Updates the Core and Extended nodes in this ExtendedBN during a paste operation that follows a cut.
	 * The list of ExtendedNode passed in will generally be a subset of nodes in the ExtendedBN that
	 * they were copied from.
	 * @param exNodes
	 * @param copiedFromBN
	 * @param connections
	 * @throws ExtendedBNException
	 * @algorithm
	 * 		loop over all the extended nodes in exNodes
	 * 		for each child in the source that is not being pasted
	 * 			remove the node from the child's parents and set current and default node functions to uniform
	 * 		create a new conn node in this.connBN with a valid alt id and set the associated bn to connBN
	 * 		append any extra alt id characters to the node's short name
	 * 		add the node to extendedNodes
	 *  	add to map between old alt ids and new one
	 * 		initialise states
	 * 		if an error occurs add a message to the error log
	 * 		endloop
	 * 		loop over the connections between nodes in exNodes
	 * 		if the extended nodes contains both the nodes in a particular connection then
	 * 			create a core link between them in this.connBN
	 * 		endloop
	 * 		for each node in the old alt ids map
	 * 			copy the NPT from the source to the new node in connBN
	 * 		endloop
	 * 		updateNodeFunctions(exNodes, copiedFromBN, altIDInfo)
	 * 		for each node in the old alt ids map
	 * 			fire a cut event to listeners
	 * 			remove node from source core bn
	 *  		remove from the source's extended nodes and notify it of the removal
	 * 		endloop
	 */
	public void updateExtendedNodesDuringPasteFollowingCut(List exNodes, ExtendedBN copiedFromBN, List connections) throws ExtendedBNException{
		// Failures are added to pasteErrorLog and printed rather than thrown. Each node, link and
		// NPT has its own try, so one failure does not stop the rest.
		try{
			// A null source BN makes the whole method do nothing.
			if(copiedFromBN != null){
				CoreBN sourceCoreBN = copiedFromBN.getConnBN();
				if(sourceCoreBN==null){
					extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this, false);
				}
				
				Map altIDInfo = new HashMap(); // maps old alt IDs to the new ones
				// Holds each pasted node's id from before the paste. The id may change while the
				// node is added here, and the old one is still needed when the source is notified
				// of the removal.
				Map originalNodeIdInfo = new HashMap();
				
				for(int i = 0; i < exNodes.size(); i++){
					
					String nodeName = "";
					
					 try{					
						ExtendedNode exn= (ExtendedNode) exNodes.get(i);
						nodeName = exn.getName().getShortDescription();
						originalNodeIdInfo.put(exn, new Integer(exn.getId()));
						// children left behind in the source get a uniform node function excluding this node
						List children = copiedFromBN.getChildNodes(exn);
						for(int j = 0; j < children.size(); j++){
							String childName = "";
							try{
								ExtendedNode child = (ExtendedNode)children.get(j);
								childName = child.getName().getShortDescription();
								// Only children staying in the source are reset. Children pasted
								// along with the parent keep their functions, which are rewritten
								// later by updateNodeFunctions.
								if(!exNodes.contains(child)){
									copiedFromBN.getParentNodes(child).remove(exn);
									child.setFunctionMode(1);
									child.setCurrentNodeFunction(new ExtendedNodeFunction("Uniform", new ArrayList(), 1));
									child.setDefaultNodeFunction(new ExtendedNodeFunction("Uniform", new ArrayList(), 0));
								}
							}catch(Exception e2){
							    // an error changing the child's expression is logged and the paste continues
								pasteErrorLog.add(new StringBuffer("Error setting uniform expression on child node ").append(childName).append(" in the source Bayesian network.").toString());
								e2.printStackTrace(Logger.err());
							}
						}
						updateCurrentProgress(PROGRESS_SINGLE_UNIT);						
						
						sourceCoreBN.getNodeWithAltId(exn.connNodeId);

						String oldAltID = exn.getConnNodeId();
						CoreBNNode cnode = connBN.createNewCoreBNNode(exn.getName().getShortDescription());						
						
						
						String id = connBN.getValidAltIdName(exn.getConnNodeId(), exn.getExpressionVariables().getAllVariableNames());
						
						connBN.updateNodeAltId( cnode.getAltId(), id );
						
						exn.setConnNodeId(cnode.getAltId());
					
						exn.setConnBn(connBN);
						String newAlt = exn.getConnNodeId();
						// The new alt id is taken to begin with the old one, so the tail is the
						// suffix the core BN added to make it unique. For example, old "A" and new
						// "A2" give "2", and short name "Cost" becomes "Cost2". If the new id were
						// shorter, substring throws, and the node is logged as a creation error.
						String extra = newAlt.substring( oldAltID.length(), newAlt.length());
						if(extra != null && !extra.equals("")){
							String shortND = exn.getName().getShortDescription()+extra;
							exn.setName(new NameDescription(shortND, exn.getName().getLongDescription()) );
						}
						addExtendedNode(exn, true); // have already established uniqueness
						// Only nodes that got this far are entered. The NPT copy and the removal
						// from the source below work only from this map, so a node that failed
						// here stays in the source.
						altIDInfo.put(oldAltID, exn.getConnNodeId());
						connBN.initialiseStates(cnode,exn.getExtendedStateShortNames());
						updateCurrentProgress(PROGRESS_SINGLE_UNIT);	
					}catch(Exception e2){
						pasteErrorLog.add(new StringBuffer("Error creating Core Node for ").append(nodeName).append(".").toString());
						e2.printStackTrace(Logger.err());
					}
				}
				
				
				// loop over connections
				for(int i = 0; i < connections.size(); i++){
					String startName = "";
					String endName = "";
					try{
						ExtendedNode conn[][] = (ExtendedNode[][])connections.get(i);
						ExtendedNode start = conn[0][0];
						ExtendedNode end = conn[0][1];
						startName = start.getName().getShortDescription();
						endName = end.getName().getShortDescription();
						
						// A link is recreated only when both ends are now in this BN, either
						// pasted above or already present. Links to nodes left behind are dropped.
						if(extendedNodes.contains(start) && extendedNodes.contains(end)){
							connBN.createNodeRelationship(start.connNodeId, end.connNodeId, true);
						}
						updateCurrentProgress(PROGRESS_SINGLE_UNIT);						
					}catch(Exception e2){
						pasteErrorLog.add(new StringBuffer("Error creating Core link between ").append(startName).append(" and ").append(endName).append(".").toString());
						e2.printStackTrace(Logger.err());
					}
				}
	
					
				// Runs after the links are created, so each new core node already has its parents
				// in this BN when its NPT data is copied.
				Set s = altIDInfo.keySet();
				Iterator j = s.iterator();
				while(j.hasNext()){
					String oldAltID  = (String)j.next();
					String newAltID = (String)altIDInfo.get(oldAltID);					
					try{
						CoreBNNode oldCN = sourceCoreBN.getNodeWithAltId(oldAltID);					
						CoreBNNode newCN = this.getConnBN().getNodeWithAltId(newAltID);
	
						newCN.replicateNPTData(oldCN);
						updateCurrentProgress(PROGRESS_SINGLE_UNIT);	
					}catch(Exception e2){
						pasteErrorLog.add(new StringBuffer("Error copying NPT data for Core Node ").append(newAltID).append(".").toString());
						e2.printStackTrace(Logger.err());
					}
				}
				
				updateNodeFunctions(exNodes, copiedFromBN, altIDInfo);
				
				
				// Runs after the NPT copy because that step reads the old core nodes from the
				// source, which this loop removes.
				Set set = altIDInfo.keySet();
				Iterator j1 = set.iterator();
				while(j1.hasNext()){
					String oldAltID = "";
					String newAltID = "";
					try{
						oldAltID  = (String)j1.next();
						newAltID = (String)altIDInfo.get(oldAltID);
						
						CoreBNNode oldCN = sourceCoreBN.getNodeWithAltId(oldAltID);
						ExtendedNode toRemove = getExtendedNode(newAltID);
						int toRemoveSourceID = (Integer)originalNodeIdInfo.get(toRemove);
						String nameCounter = newAltID.substring(oldAltID.length(), newAltID.length());
						// as we are removing nodes from the source we need to use the new ID of toRemove were they in this bn
						extendedBNEventGenerator.fireExtendedNodeAboutToBeCut(this, copiedFromBN, toRemove.getId(), toRemoveSourceID, nameCounter);

						// remove node from source bn
						sourceCoreBN.removeNode(oldCN); 
				
						toRemove.removeExtendedNodeListener(copiedFromBN);
						
						copiedFromBN.extendedNodes.remove(toRemove);
						int originalNodeId= ((Integer)originalNodeIdInfo.get(toRemove)).intValue();
						
						// the source is notified using the node's original id, then the new id is restored
						int newlySetNodeId = toRemove.getId();
						toRemove.setId(originalNodeId);
						
						copiedFromBN.extendedNodeRemoved(toRemove);
						
						toRemove.setId(newlySetNodeId);
											
						updateCurrentProgress(PROGRESS_SINGLE_UNIT);
							
					}catch(Exception e2){
						pasteErrorLog.add(new StringBuffer("Error removing source Node data for ").append(oldAltID).append(".").toString());
						e2.printStackTrace(Logger.err());
					}
					
				}
				
			}
		}catch(Exception e2){
			pasteErrorLog.add(new StringBuffer("An unknown error has occured during the Paste operation. Please check the pasted nodes to make sure the operation has completed sucessfully.").toString());
			e2.printStackTrace(Logger.err());
		}
	}

		/**
		 * Rewrites the pasted nodes' expressions to the new alt ids and drops partitioned parents
		 * that are not in this BN. This must run after every pasted node has been added to
		 * extendedNodes, or pasted parents would be dropped too.
		 */
		private void updateNodeFunctions(List exNodes, ExtendedBN fromBN, Map altIDInfo){
		if(exNodes != null){
			// update the expressions of the pasted nodes to refer to the new alt ids
			for(int i = 0; i < exNodes.size(); i++){
				
				String nodeName = "";
				
				try{
					ExtendedNode exn = (ExtendedNode)exNodes.get(i);
					nodeName = exn.getName().getShortDescription();
				
					if(exn.getCurrentNodeFunction() != null){
						List params = exn.getCurrentNodeFunction().getParametersWithFormatting();
						// now amend to params
						updateParameterList(altIDInfo, params );
					}
					if(exn.getDefaultNodeFunction()!= null){
						List paramCNF = exn.getDefaultNodeFunction().getParametersWithFormatting();
						// now amend to params
						updateParameterList(altIDInfo, paramCNF );
					}
					if(exn.getCurrentPartitionedParentModelNodes() != null){
						List currentParentsToRemove = new ArrayList();
						for(int j = 0; j < exn.getCurrentPartitionedParentModelNodes().size(); j++){
							ExtendedNode par = (ExtendedNode)exn.getCurrentPartitionedParentModelNodes().get(j);
							if(!extendedNodes.contains(par)){
								currentParentsToRemove.add(par);
							}
						}
						// now remove the missing parents
						for(int k = 0; k < currentParentsToRemove.size(); k++){
							exn.getCurrentPartitionedParentModelNodes().remove(currentParentsToRemove.get(k));
						}
					}
					if(exn.getDefaultPartitionedParentModelNodes() != null){
						List defaultParentsToRemove = new ArrayList();
						for(int j = 0; j < exn.getDefaultPartitionedParentModelNodes().size(); j++){
							ExtendedNode par = (ExtendedNode)exn.getDefaultPartitionedParentModelNodes().get(j);
							if(!extendedNodes.contains(par)){
								defaultParentsToRemove.add(par);
							}
						}
						// now remove the missing parents
						for(int k = 0; k < defaultParentsToRemove.size(); k++){
							exn.getDefaultPartitionedParentModelNodes().remove(defaultParentsToRemove.get(k));
						}
					}
					
					if(exn.getCurrentPartitionedModelNodeFunctions() != null){
						Iterator k = exn.getCurrentPartitionedModelNodeFunctions().iterator();
						while(k.hasNext()){
							ExtendedNodeFunction curEXNFun = (ExtendedNodeFunction)k.next();
							updateParameterList(altIDInfo, curEXNFun.getParametersWithFormatting());
						}
					}
					if(exn.getDefaultPartitionedModelNodeFunctions() != null){
						Iterator k = exn.getDefaultPartitionedModelNodeFunctions().iterator();
						while(k.hasNext()){
							ExtendedNodeFunction curEXNFun = (ExtendedNodeFunction)k.next();
							updateParameterList(altIDInfo, curEXNFun.getParametersWithFormatting());
						}
					}
					
				// Progress is only counted for function modes 1 and 2, matching the amount counted
				// in cloneNodeFunctions for the same modes.
				if(exn.getFunctionMode() == 1 || exn.getFunctionMode() == 2){
						updateCurrentProgress(PROGRESS_CUT_UPDATE_EXPRESSION);
					}
				}catch(Exception e2){
					pasteErrorLog.add(new StringBuffer("An unknown error has occured while updating the expression on the pasted node ").append(nodeName).append(". The operation may have been sucessful but you" +
					"are advised to check the expression on the node in question.").toString());
					e2.printStackTrace(Logger.err());
				}
				
			}
		}
		
		}

	/** Indicates if all the parents for the given node are contained in the allNodes collection
	 * which is the list of nodes that are being copied to this ExtendedBN, or in this ExtendedBN
	 * @param exn
	 * @param fromBN
	 * @param allNodes
	 * @return
	 */
	public boolean allParentsPresent(ExtendedNode exn, ExtendedBN fromBN, Collection allNodes){
		try{
			List parents = fromBN.getParentNodes(exn);
			for(int i = 0; i < parents.size(); i++){
				ExtendedNode parent = (ExtendedNode)parents.get(i);
				// A parent counts as present if it is among the nodes being copied or already
				// belongs to this BN. An empty parent list gives true.
				if(!allNodes.contains(parent)&& !this.extendedNodes.contains(parent)){
					return false; // not all the parents present
				}				
			}
			// if get here all the parents must be present
			return true;
		}catch(ExtendedBNException e){
			e.printStackTrace(Logger.err());
			// On failure the answer is false, so callers treat the node as having missing parents
			// and skip cloning its functions.
			return false; // couldnt obtain parent lsit , wise not to evaluate to true
		}
		
		
	}

		/** Indicates if all the parents for the given node are contained in the allNodes collection
		 * which is the list of nodes that are being copied to this ExtendedBN, or in this ExtendedBN
		 * @param altId
		 * @param fromBN
		 * @param allNodes
		 * @return
		 */
		public boolean allParentsPresent(String altId, ExtendedBN fromBN, Collection allNodes){
			try{
				List parents = fromBN.getParentNodes(altId);
				for(int i = 0; i < parents.size(); i++){
					ExtendedNode parent = (ExtendedNode)parents.get(i);
					if(!allNodes.contains(parent)&& !this.extendedNodes.contains(parent)){
						return false; // not all the parents present
					}				
				}
				// if get here all the parents must be present
				return true;
			}catch(ExtendedBNException e){
				e.printStackTrace(Logger.err());
				return false; // couldnt obtain parent lsit , wise not to evaluate to true
			}
			
			
		}

		/** Clones the node functions for the new nodes in this model from their old equivalents in 
		 * fromBN.  Progress is only updated for nodes whose function mode is user defined or partitioned.
		 * @algorithm
		 * 		loop over all the old nodes in oldToNewNodes
		 * 			determine if all the associated parent nodes are part of the nodes
		 * 					being copied to this BN
		 * 			copy the function mode and the npt recalc status
		 *			if not all parents were present and the function mode is user defined or partitioned
		 *				set npt recalc to true
		 *			endif
		 *			if all parents present then clone current and default functions if they are present
		 *				and update their parameter lists
		 *			if the old node has current partitioned parent model nodes then 	
		 *				add those that are parents of the new node, or the new equivalents of those being copied
		 *			endif
		 *			similar for default
		 *			if all parents are present then
		 *			 	add clones of the old current partitioned model node functions to the new node
		 *			 	update parameters list
		 *			endif
		 *			similar for default
		 *			if function mode is user defined or partitioned then update progress
		 * 		endloop
		 * catch is error print stack to logger, add to errorlog and continue
		 * @param oldToNewNodes
		 * @param fromBN
		 * @throws ExtendedBNException
		 */		
	public void cloneNodeFunctions(Map oldToNewNodes, ExtendedBN fromBN) throws ExtendedBNException{
		try{
			Set s = oldToNewNodes.keySet();
			Iterator j = s.iterator();
			while(j.hasNext()){
				String nodeName = "";
				
				try{
					ExtendedNode oldexn = (ExtendedNode)j.next();
					// The key set of old nodes is passed as the copied set, so a parent counts
					// only if its old node is being copied or it already belongs to this BN.
					boolean allParentsBeingCopied = this.allParentsPresent(oldexn, fromBN, s);	
					ExtendedNode newexn = (ExtendedNode)oldToNewNodes.get(oldexn);
					nodeName = newexn.getName().getShortDescription();
					// node has been converted from input to model node
					if(oldexn.isConnectableInputNode()){
						newexn.setFunctionMode(1);	
						// make sure an update takes place
						newexn.setNptReCalcRequired(true);
					}
					
					
					newexn.setFunctionMode(oldexn.getFunctionMode());
					 
					
					// set default recalc status
					newexn.setNptReCalcRequired(oldexn.isNptReCalcRequired());
					
					
					// When some parents were not copied, the node's NPT has to be recalculated for
					// modes 1 and 2, whatever recalc status was copied above.
					if(!allParentsBeingCopied && (newexn.getFunctionMode() == 1 ||
							newexn.getFunctionMode() == 2)){
						// we will need to perform an update calculation since not all parents were copied
						newexn.setNptReCalcRequired(true);
					}					
						
					
					// The node functions are cloned only when every parent came along. Otherwise
					// the new node keeps whatever functions it already had.
					if (allParentsBeingCopied && oldexn.getCurrentNodeFunction()!= null){
						newexn.setCurrentNodeFunction( (ExtendedNodeFunction) oldexn.getCurrentNodeFunction().clone());
						updateParameterList(oldToNewNodes, newexn.getCurrentNodeFunction().getParametersWithFormatting());
					}				
					if(allParentsBeingCopied && oldexn.getDefaultNodeFunction() != null){
						newexn.setDefaultNodeFunction( (ExtendedNodeFunction) oldexn.getDefaultNodeFunction().clone());
						updateParameterList(oldToNewNodes, newexn.getDefaultNodeFunction().getParametersWithFormatting());
					}
					
								
					
					if(oldexn.getCurrentPartitionedParentModelNodes() != null){						
						// generate intersection
						for(int i = 0; i < oldexn.getCurrentPartitionedParentModelNodes().size(); i++){
							ExtendedNode oldParModNode = (ExtendedNode)oldexn.getCurrentPartitionedParentModelNodes().get(i);
							// A partition parent is kept as it is if it is already a parent of the
							// new node in this BN. Otherwise it is replaced by its copy if it is
							// being copied, and dropped if neither.
							if( getParentNodes(newexn).contains( oldParModNode)){
								 newexn.getCurrentPartitionedParentModelNodes().add(oldParModNode);
							 }else if(s.contains(oldParModNode)){
								newexn.getCurrentPartitionedParentModelNodes().add((ExtendedNode)oldToNewNodes.get(oldParModNode));
							}
						}
					}
					if(oldexn.getDefaultPartitionedParentModelNodes() != null){
						for(int i = 0; i < oldexn.getDefaultPartitionedParentModelNodes().size(); i++){
							ExtendedNode oldParModNode = (ExtendedNode)oldexn.getDefaultPartitionedParentModelNodes().get(i);
							if( getParentNodes(newexn).contains( oldParModNode)){
								 newexn.getDefaultPartitionedParentModelNodes().add(oldParModNode);
							}else if(s.contains(oldParModNode)){
								newexn.getDefaultPartitionedParentModelNodes().add((ExtendedNode)oldToNewNodes.get(oldParModNode));
							}
						}
					}
					if(allParentsBeingCopied && oldexn.getCurrentPartitionedModelNodeFunctions() != null){
						Iterator k = oldexn.getCurrentPartitionedModelNodeFunctions().iterator();
						while(k.hasNext()){
							ExtendedNodeFunction curEXNFun = (ExtendedNodeFunction)k.next();
							ExtendedNodeFunction curEXNFunClone = (ExtendedNodeFunction)curEXNFun.clone();
							newexn.getCurrentPartitionedModelNodeFunctions().add(curEXNFunClone);
							updateParameterList(oldToNewNodes, curEXNFunClone.getParametersWithFormatting());
						}
					}
					if(allParentsBeingCopied && oldexn.getDefaultPartitionedModelNodeFunctions() != null){
						boolean addToReGen = false;
						
						Iterator k = oldexn.getDefaultPartitionedModelNodeFunctions().iterator();
						while(k.hasNext()){
							ExtendedNodeFunction curEXNFun = (ExtendedNodeFunction)k.next();
							ExtendedNodeFunction curEXNFunClone = (ExtendedNodeFunction)curEXNFun.clone();							
							newexn.getDefaultPartitionedModelNodeFunctions().add(curEXNFunClone);
							updateParameterList(oldToNewNodes, curEXNFunClone.getParametersWithFormatting());
						}
					}
					// Three progress units for each node in mode 1 or 2. Progress totals elsewhere
					// must allow for this.
					if(newexn.getFunctionMode() == 1 || newexn.getFunctionMode() == 2){
						updateCurrentProgress(PROGRESS_COPY_EXPRESSION);
					}
				}catch(Exception e2){
					pasteErrorLog.add(new StringBuffer("An error occured while copying the expression(s) on Node ").append(nodeName).append(".").toString());
					e2.printStackTrace(Logger.err());
				}
			}
			
							
			
		}catch(Exception e2){
			pasteErrorLog.add(new StringBuffer("An unknown error has occured while the Pasted Nodes expressions were being copied. Please check the pasted nodes to make sure the operation has completed sucessfully.").toString());
			e2.printStackTrace(Logger.err());
		}
	}

		/** Copies the node NPTs from fromBN to the equivalent node(s) in the model BN
		 * @algorithm
		 * 		if cloning within this BN, reallocate the core node ids of the new nodes
		 * 			using the ids of the old nodes
		 * 		loop over all the nodes in oldToNewNodes
		 * 			obtain reference to new node
		 * 			obtain refererence to newCN & oldCN 
		 * 			copy NPT data and update progress
		 * 			if errors occur catch and add a message to errorlog and print stack to logger
		 * 		endloop		
		 * if errors occurs then add error to log and print stack to log
		 * @param oldToNewNodes
		 * @param fromBN
		 * @throws ExtendedBNException
		 */
	public void cloneNodeNPTs(Map oldToNewNodes, ExtendedBN fromBN)throws ExtendedBNException{
		String connNodeID = "";
		try{
			Set s = oldToNewNodes.keySet();
			// When cloning within the same BN, the new core nodes take over the ids of their
			// originals. indices[i] and coreNodes[i] refer to the same pair, and every slot is
			// filled because the loop walks the whole key set.
			if(this == fromBN){
				int indices[] = new int[s.size()];
				CoreBNNode coreNodes[] = new CoreBNNode[s.size()];
				int counter = 0;
				
				Iterator j = s.iterator();
				while(j.hasNext()){
					ExtendedNode oldexn = (ExtendedNode)j.next();					
					ExtendedNode newexn = (ExtendedNode)oldToNewNodes.get(oldexn);
					connNodeID = newexn.getConnNodeId();
					
					CoreBNNode newCN = connBN.getNodeWithAltId(newexn.getConnNodeId());
					
					CoreBNNode oldCN = fromBN.getConnBN().getNodeWithAltId(oldexn.getConnNodeId());
					
					indices[counter] = oldCN.getNodeID();
					coreNodes[counter] = newCN;
					counter++;
				}
				
				// Any failure in the loop above skips this call and reaches the outer catch, so
				// none of the NPTs are copied.
				connBN.reallocateCoreBNNodeIDs(indices, coreNodes);
			}
			
			Iterator j = s.iterator();
			
			while(j.hasNext()){
				String nodeName = "";
				try{
					ExtendedNode oldexn = (ExtendedNode)j.next();					
					ExtendedNode newexn = (ExtendedNode)oldToNewNodes.get(oldexn);
					nodeName = newexn.getName().getShortDescription();
					
					connNodeID = newexn.getConnNodeId();
					CoreBNNode newCN = connBN.getNodeWithAltId(newexn.getConnNodeId());
					CoreBNNode oldCN = fromBN.getConnBN().getNodeWithAltId(oldexn.getConnNodeId());
					// Each NPT is copied on its own. One failure is logged, and the other nodes
					// are still copied.
					newCN.replicateNPTData(oldCN);
					updateCurrentProgress(PROGRESS_SINGLE_UNIT);
				}catch(Exception e2){
					pasteErrorLog.add(new StringBuffer("An error occured while copying the NPT for the Node ").append(nodeName).append(".").toString());
					e2.printStackTrace(Logger.err());
				}
			}
		}catch(Exception e2){
			pasteErrorLog.add(new StringBuffer("An unknown error has occured while the Pasted Nodes NPT's were being copied. Please check the pasted nodes to make sure the operation has completed sucessfully.").toString());
			e2.printStackTrace(Logger.err());
		}
	}

	private void updateParameterList(Map cloneInfo, List paramList){	
		try{
			for(int i = 0; i < paramList.size(); i++){
				// Each entry is removed and reinserted at the same index, so list size and order
				// are unchanged. Old ids are first replaced by placeholders and the placeholders then
				// by the new ids, so a new id that equals another old id is not replaced again.
				String current = (String)paramList.remove( i );
				Set s = cloneInfo.keySet();
				Iterator j = s.iterator();
				List newIds = new ArrayList();
				while(j.hasNext()){
					Object curObj = j.next();
					Object cloObj = cloneInfo.get(curObj);
					// Keys are either ExtendedNode, mapping old node to clone by conn node id, or
					// plain alt id strings as built during paste after cut. Replacement is
					// whole-word only, so an id that is a prefix of another id is left alone.
					if(curObj instanceof ExtendedNode){
						ExtendedNode currentNode = (ExtendedNode)curObj;
						ExtendedNode clonedVersion = (ExtendedNode)cloObj;
						
						current = TextHelper.replaceIfWholeWord(current, currentNode.getConnNodeId(), "zzpasteidzz" + newIds.size());
						newIds.add(clonedVersion.getConnNodeId());
					}else{
						current = TextHelper.replaceIfWholeWord(current, curObj.toString(), "zzpasteidzz" + newIds.size());
						newIds.add(cloObj.toString());
					}
				}
				for(int k = 0; k < newIds.size(); k++){
					current = TextHelper.replaceIfWholeWord(current, "zzpasteidzz" + k, (String)newIds.get(k));
				}
				paramList.add(i, current);
			}
		}catch(Exception e2){
			pasteErrorLog.add(new StringBuffer("An unknown error has occured while the Pasted Nodes expressions parameter list's were being updated. Please check the pasted nodes to make sure the operation has completed sucessfully.").toString());
			e2.printStackTrace(Logger.err());
		}
		
	}

	/**
	 * Create a clone of each of the {@link ExtendedNode} instances
	 * contained within the passed-in collection of {@link ExtendedNode}
	 * instances.
	 */
	public void createClonedNodes(List nodes, ExtendedBN sourceBN, Map clonedNodes) {
		for(int i = 0; i < nodes.size(); i++){
			String exnNodeName = "";
			ExtendedNode newexn = null;
			try{
				ExtendedNode exn = (ExtendedNode)nodes.get(i);
				exnNodeName = exn.getName().getShortDescription();
				String nodeName = exn.getConnNodeId();

				newexn = createNewExtendedNode(exn.getClass().getName(), (NameDescription)exn.getName().clone());


				boolean altIDSet = false;
		    	int counter = 1;//counter only used if exception thrown and we need to set an alt id + [counter] (e.g. Node_1, Node_2, Node_3)
		    	try{
		    		updateConnNodeId(newexn, nodeName);
		    		counter = -1;
		    	} catch(Exception e){
		    		//already an alt id, try and reset
		    		while(!altIDSet){
		    			try{
		    				updateConnNodeId(newexn, nodeName + "_" + counter);
		    				altIDSet = true;
		            	} catch(Exception  ex) {
		            		//already an alt id, try next combination
		            		counter++;
		    			}
		    		}
		    	}

				if(counter != -1){
					//set name as well if new alt id not exact match of old one
					String s = newexn.getName().getShortDescription() + "_" + counter;
					NameDescription newName = new NameDescription(s, newexn.getName().getLongDescription());
					newexn.setName(newName);
				}

				newexn.setAnswerable(exn.getAnswerable());
				newexn.setReportable(exn.getReportable());
				newexn.setVisible(exn.getVisible());
				newexn.setConnectableInputNode(false);
				newexn.setConnectableOutputNode(false);
				newexn.setChangeStatesOnInputNodeIfRequired(exn.isChangeStatesOnInputNodeIfRequired());
				newexn.setNptSynchronisedWithFormula(exn.isNptSynchronisedWithFormula());
				newexn.setNptReCalcRequired(exn.isNptReCalcRequired());
				newexn.setFunctionMode(exn.getFunctionMode());
				newexn.setTargetValuePresent(exn.isTargetValuePresent());
				newexn.setTargetValue(exn.getTargetValue());

				//if input node don't retain expression variables
				if(!exn.isConnectableInputNode()){
					//have to clone collection, as want different instances of variables so
					//we don't affect the original's variables
					newexn.setExpressionVariables((VariableList)exn.getExpressionVariables().clone());
				}

				//clone the states settings
				newexn.setColorSet(exn.getColorSet().clone());

				//copy the notes and tag as copied notes
				Notes n = (Notes)exn.getNotes().clone();
				n.appendToAllNotes("[COPIED NOTE]", null);
				newexn.setNotes(n);

				newexn.cloneTypeSpecific(exn);
				newexn.replicateNodeStates(exn);

				clonedNodes.put(exn, newexn);

				updateCurrentProgress(2);
			
				extendedBNEventGenerator.fireExtendedNodePasted(this, sourceBN, exn, newexn);

				updateCurrentProgress(2);
			} catch (ExtendedNodeCreationException e){
				pasteErrorLog.add(new StringBuffer("An error occured while creating a copy of the Node ").append(exnNodeName).append(". This could have corrupted your Model, you are advised to perform a number of tests until you are happy it is producing the expected results. This has been flagged as a critical error").toString());
				pasteErrorCritical = true;
				e.printStackTrace(Logger.err());
			} catch (Exception e) {
				pasteErrorLog.add(new StringBuffer("An error occured while copying the Node ").append(exnNodeName).append(".").toString());
				e.printStackTrace(Logger.err());
			}
		}
	}

	/** Update the connID associated with the passed in
	 * extendedNode object, unless a Variable of any node already uses it.
	 */
	public void updateConnNodeId(ExtendedNode exn, String newConnNodeId) throws CoreBNNodeNotFoundException, ExtendedBNException{
		for(int i=0; i<extendedNodes.size(); i++){
			ExtendedNode cur = (ExtendedNode)extendedNodes.get(i);
			List variables = cur.getExpressionVariables().getVariables();
			for(int j=0; j<variables.size(); j++){
				Variable v = (Variable) variables.get(j);
				if(v.getName().equalsIgnoreCase(newConnNodeId)){
					throw new ExtendedBNException("The Node identifier " + newConnNodeId + " could not be set on the Node " + exn.getName().getShortDescription() + " as the identifier is already used by a the Variable " + v.getName() + " associated with the Node " + cur.getName().getShortDescription());
				}
			}
		}
		exn.updateConnNodeId(newConnNodeId);
	}

    @Override
    public String toString(){
    	return getName().getShortDescription();
    }

	public void rollBackCores() throws ExtendedBNException, InconsistentEvidenceException {
		revertToSavedPriors(0, false);
	}

	/** Lookup method that returns the node with the supplied alternate id. */
	public ExtendedNode getExtendedNode(String altId){
		for(int i=0; i<extendedNodes.size(); i++){
			ExtendedNode extendedNode = (ExtendedNode)extendedNodes.get(i);

			if(extendedNode.getConnNodeId().equalsIgnoreCase(altId)){
				return extendedNode;}
		}
		return null;
	}

	public void clearUnpropagatedEvidence() throws ExtendedBNException{
		if(connBN == null){
			extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this, false);
		}
	    connBN.clearUnpropagatedEvidence();
	}

	// ==== Advanced, per-ExtendedBN simulation settings ====
	// Optional overrides of the simulation settings. null = no override.
	// Persisted with the model (see writeXML / readXML).

	/** Returns the per-ExtendedBN entropy convergence tolerance override, or null if none is set. */
	public Double getSimulationEntropyConvergenceToleranceOverride(){
		return simulationEntropyConvergenceTolerance;
	}

	/** Set (non-null) or clear (null) the per-ExtendedBN entropy convergence tolerance override. */
	public void setSimulationEntropyConvergenceToleranceOverride(Double tolerance){
		simulationEntropyConvergenceTolerance = tolerance;
	}

	/** Returns the per-ExtendedBN number of simulation iterations override, or null if none is set. */
	public Integer getSimulationNoOfIterationsOverride(){
		return simulationNoOfIterations;
	}

	/** Set (non-null) or clear (null) the per-ExtendedBN number of simulation iterations override. */
	public void setSimulationNoOfIterationsOverride(Integer iterations){
		simulationNoOfIterations = iterations;
	}

	/** Returns the per-ExtendedBN acceptable evidence percentage (%) override, or null if none is set. */
	public Double getSimulationEvidenceTolerancePercentOverride(){
		return simulationEvidenceTolerancePercent;
	}

	/** Set (non-null) or clear (null) the per-ExtendedBN acceptable evidence percentage (%) override. */
	public void setSimulationEvidenceTolerancePercentOverride(Double tolerancePercent){
		simulationEvidenceTolerancePercent = tolerancePercent;
	}

	/** Returns the per-ExtendedBN split metric override ("entropy" or "entropyVarianceLeverage"),
	 *  or null if none is set. */
	public String getSplitMetricOverride(){
		return splitMetric;
	}
	/** Sets the per-ExtendedBN split metric override; null clears it, any unknown value becomes "entropy". */
	public void setSplitMetricOverride(String metric){
		if(metric == null){ splitMetric = null; }
		else{ splitMetric = ("entropyVarianceLeverage".equals(metric)) ? "entropyVarianceLeverage" : "entropy"; }
	}

	/**
	 * @deprecated Always returns null.
	 */
	@Deprecated
	public Boolean getSimulationTailsOverride(){ return null; }

	/** @deprecated No-op stub (see {@link #getSimulationTailsOverride()}). */
	@Deprecated
	public void setSimulationTailsOverride(Boolean discretiseTails){ /* no-op */ }


	/** Returns the per-ExtendedBN particle-simulation seed override, or null if none is set. */
	public Long getParticleSeedOverride(){
		return particleSeed;
	}

	/** Set (non-null) or clear (null) the per-ExtendedBN particle-simulation seed override. */
	public void setParticleSeedOverride(Long seed){
		particleSeed = seed;
	}

	/** Returns the per-ExtendedBN particle-simulation target-SE override, or null if none is set. */
	public Double getParticleTargetSeOverride(){
		return particleTargetSe;
	}

	/** Set the per-ExtendedBN particle target SE; null, non-positive or non-finite clears it. */
	public void setParticleTargetSeOverride(Double targetSe){
		particleTargetSe = (targetSe == null || targetSe <= 0 || Double.isNaN(targetSe) || Double.isInfinite(targetSe)) ? null : targetSe;
	}

	/** Returns the per-ExtendedBN inference-engine override ("dd" or "particle"), or null if none is set. */
	public String getEngineOverride(){
		return engineOverride;
	}

	/** Sets the per-ExtendedBN inference-engine override; null, or any value other than "dd" / "particle", clears it. */
	public void setEngineOverride(String engine){
		engineOverride = ("dd".equals(engine) || "particle".equals(engine)) ? engine : null;
	}

	/** True if any per-ExtendedBN simulation-setting override is set. */
	public boolean hasSimulationSettingOverrides(){
		return simulationEntropyConvergenceTolerance != null
				|| simulationNoOfIterations != null
				|| simulationEvidenceTolerancePercent != null
				|| splitMetric != null
				|| particleSeed != null
				|| particleTargetSe != null
				|| engineOverride != null;
	}

	/** Clears all per-ExtendedBN simulation-setting overrides. */
	public void clearSimulationSettingOverrides(){
		simulationEntropyConvergenceTolerance = null;
		simulationNoOfIterations = null;
		simulationEvidenceTolerancePercent = null;
		splitMetric = null;
		particleSeed = null;
		particleTargetSe = null;
		engineOverride = null;
	}

	/** Copies all per-ExtendedBN simulation-setting overrides from another ExtendedBN. */
	public void copySimulationSettingOverridesFrom(ExtendedBN source){
		if(source == null){ return; }
		simulationEntropyConvergenceTolerance = source.simulationEntropyConvergenceTolerance;
		simulationNoOfIterations = source.simulationNoOfIterations;
		simulationEvidenceTolerancePercent = source.simulationEvidenceTolerancePercent;
		splitMetric = source.splitMetric;
		particleSeed = source.particleSeed;
		particleTargetSe = source.particleTargetSe;
		engineOverride = source.engineOverride;
	}

	private static String readOptionalSetting(org.dom4j.Element settingsElement, String key){
		List elements = uk.co.weltevik.minerva.util.io.XMLUtilities.getNodeSubList(settingsElement, key);
		if(elements.isEmpty()){ return null; }
		String text = ((org.dom4j.Element)elements.get(0)).getText();
		return (text == null || text.trim().isEmpty()) ? null : text.trim();
	}

	@Override
	public void writeXML(org.dom4j.Element parentElement){
		org.dom4j.Element extendedBNElement = uk.co.weltevik.minerva.util.io.XMLUtilities.createElement(parentElement, "extendedBN", "");
		extendedBNElement.addAttribute("class", this.getClass().getName());
		extendedBNElement.addAttribute("version", "" + version);
		extendedBNElement.addAttribute("id", "" + id);
		uk.co.weltevik.minerva.util.io.XMLUtilities.createElement(extendedBNElement, "conn_id", connID);
		uk.co.weltevik.minerva.util.io.XMLUtilities.createElement(extendedBNElement, "conn_core_filename", connCoreFileName);

		uk.co.weltevik.minerva.util.io.XMLUtilities.createNameElement(extendedBNElement, name);

		// Per-ExtendedBN simulation-setting overrides (optional). Written only when at least one is set.
		if(hasSimulationSettingOverrides()){
			org.dom4j.Element settingsElement = uk.co.weltevik.minerva.util.io.XMLUtilities.createElement(extendedBNElement, "simulation_settings", "");
			if(simulationEntropyConvergenceTolerance != null){
				uk.co.weltevik.minerva.util.io.XMLUtilities.createElement(settingsElement, "simulation_entropy_convergence_tolerance", "" + simulationEntropyConvergenceTolerance);
			}
			if(simulationNoOfIterations != null){
				uk.co.weltevik.minerva.util.io.XMLUtilities.createElement(settingsElement, "simulation_no_of_iterations", "" + simulationNoOfIterations);
			}
			if(simulationEvidenceTolerancePercent != null){
				uk.co.weltevik.minerva.util.io.XMLUtilities.createElement(settingsElement, "simulation_evidence_tolerance_percent", "" + simulationEvidenceTolerancePercent);
			}
			if(splitMetric != null){
				uk.co.weltevik.minerva.util.io.XMLUtilities.createElement(settingsElement, "split_metric", splitMetric);
			}
			if(particleSeed != null){
				uk.co.weltevik.minerva.util.io.XMLUtilities.createElement(settingsElement, "particle_seed", "" + particleSeed);
			}
			if(particleTargetSe != null){
				uk.co.weltevik.minerva.util.io.XMLUtilities.createElement(settingsElement, "particle_target_se", "" + particleTargetSe);
			}
			if(engineOverride != null){
				uk.co.weltevik.minerva.util.io.XMLUtilities.createElement(settingsElement, "engine", engineOverride);
			}
		}

		if(modificationLog != null){
			modificationLog.writeXML(extendedBNElement);
		}

		for(int i = 0; i < extendedNodes.size(); i++){
			ExtendedNode en = (ExtendedNode)extendedNodes.get(i);
			en.writeXML(extendedBNElement);
		}
	}



	@Override
	public List write() throws uk.co.weltevik.minerva.util.model.MinervaReadWriteException {
	    List objects   = new ArrayList();
	    StringBuffer fields = new StringBuffer();
	    fields.append(getClass().getName()).append("~");
	    fields.append(version).append("~");
	    fields.append(id).append("~");
	    fields.append(connCoreFileName).append("~");
	    fields.append(uk.co.weltevik.minerva.util.helpers.TextHelper.convertEmptiesAndNewLines(name.getShortDescription())).append("~");
	    fields.append(uk.co.weltevik.minerva.util.helpers.TextHelper.convertEmptiesAndNewLines(name.getLongDescription())).append("~");
	    fields.append(extendedNodes.size()).append("~");
		boolean modificationLogExists = false;
	    if(modificationLog != null){
	    	modificationLogExists = true;
	    }
	    fields.append(modificationLogExists).append("~");

	    fields.append(connID);

	    objects.add(fields);

	    for (int i = 0; i < extendedNodes.size(); i++) {
	        ExtendedNode en = (ExtendedNode)extendedNodes.get(i);
	        objects.addAll(en.write());
	    }

		if(modificationLogExists){
			objects.addAll(modificationLog.write());
		}

	    return objects;
	}

	/** Reads from XML the data describing the object. */
	@Override
	public void readXML(org.dom4j.Element extendedBNElement) throws MinervaClassMismatchException, Exception{
		String tempString = uk.co.weltevik.minerva.util.io.XMLUtilities.getStringAttributeValue(extendedBNElement, "class");
			GenericHelper.checkForClassMismatch(tempString, this.getClass().getName());
			uk.co.weltevik.minerva.util.io.XMLUtilities.getDoubleAttributeValue(extendedBNElement, "version").doubleValue();
			id = uk.co.weltevik.minerva.util.io.XMLUtilities.getIntAttributeValue(extendedBNElement, "id");
			connID = uk.co.weltevik.minerva.util.io.XMLUtilities.getStringValue(extendedBNElement, "conn_id");
			connCoreFileName = uk.co.weltevik.minerva.util.io.XMLUtilities.getStringValue(extendedBNElement, "conn_core_filename");

			name = uk.co.weltevik.minerva.util.io.XMLUtilities.getNameObject(extendedBNElement);

			// Optional modification log
			List modificationLogElements = uk.co.weltevik.minerva.util.io.XMLUtilities.getNodeSubList(extendedBNElement, "modification_log");
			if(modificationLogElements.size() > 0){
				org.dom4j.Element modificationLogElement = (org.dom4j.Element)modificationLogElements.get(0);
				modificationLog = new uk.co.weltevik.minerva.util.model.ModificationLog();
				modificationLog.readXML(modificationLogElement);
			}

			// Per-ExtendedBN simulation-setting overrides (optional).
			clearSimulationSettingOverrides();
			List settingsElements = uk.co.weltevik.minerva.util.io.XMLUtilities.getNodeSubList(extendedBNElement, "simulation_settings");
			if(settingsElements.size() > 0){
				org.dom4j.Element settingsElement = (org.dom4j.Element)settingsElements.get(0);
				String value;
				value = readOptionalSetting(settingsElement, "simulation_entropy_convergence_tolerance");
				if(value != null){ simulationEntropyConvergenceTolerance = Double.valueOf(value); }
				value = readOptionalSetting(settingsElement, "simulation_no_of_iterations");
				if(value != null){ simulationNoOfIterations = Integer.valueOf(value); }
				value = readOptionalSetting(settingsElement, "simulation_evidence_tolerance_percent");
				if(value != null){ simulationEvidenceTolerancePercent = Double.valueOf(value); }
				value = readOptionalSetting(settingsElement, "split_metric");
				if(value != null){ setSplitMetricOverride(value); }
				value = readOptionalSetting(settingsElement, "particle_seed");
				if(value != null){ particleSeed = Long.valueOf(value); }
				value = readOptionalSetting(settingsElement, "particle_target_se");
				if(value != null){ setParticleTargetSeOverride(Double.valueOf(value)); }
				value = readOptionalSetting(settingsElement, "engine");
				if(value != null){ setEngineOverride(value); }
				// A legacy "simulation_tails" key, if present, is ignored.
			}

			List extendedNodeElements = uk.co.weltevik.minerva.util.io.XMLUtilities.getNodeSubList(extendedBNElement, "extended_node");
			for(int i = 0; i < extendedNodeElements.size(); i++){
				try{
					org.dom4j.Element extendedNodeElement = (org.dom4j.Element)extendedNodeElements.get(i);
					String classType = uk.co.weltevik.minerva.util.io.XMLUtilities.getStringAttributeValue(extendedNodeElement, "class");
					ExtendedNode node = (ExtendedNode)Class.forName(classType).newInstance();
					node.readXML(extendedNodeElement);
					extendedNodes.add(node);
					node.addExtendedNodeListener(this);
				} catch(ClassNotFoundException ex) {
					Logger.printThrowableIfDebug(ex);
				} catch(InstantiationException ex) {
					Logger.printThrowableIfDebug(ex);
				} catch(IllegalAccessException ex) {
					Logger.printThrowableIfDebug(ex);
				}
			}

			//loop again now the nodes read in and set the ppmouts appropriately
			for(int i = 0; i < extendedNodes.size(); i++){
				ExtendedNode node = (ExtendedNode)extendedNodes.get(i);
				String cppmnais = node.getCurrentPartitionedParentModelNodeAltIds();
				String dppmnais = node.getDefaultPartitionedParentModelNodeAltIds();
				List nodeIds = new ArrayList();

				if(!cppmnais.equals("")){
					nodeIds = TextHelper.readStrings(cppmnais);
					for(int j = 0; j < nodeIds.size(); j++) {
						String nodeId = (String)nodeIds.get(j);
						ExtendedNode toAdd = getExtendedNode(nodeId);
						if(toAdd != null){
							node.getCurrentPartitionedParentModelNodes().add(toAdd);
						}
					}
				}

				if(!dppmnais.equals("")){
					nodeIds = TextHelper.readStrings(dppmnais);
					for(int j = 0; j < nodeIds.size(); j++) {
						String nodeId = (String)nodeIds.get(j);
						ExtendedNode toAdd = getExtendedNode(nodeId);
						if(toAdd != null){
							node.getDefaultPartitionedParentModelNodes().add(toAdd);
						}
					}
				}
			}
	}


	@Override
	public int read(List strings, int currentLineNumber) throws uk.co.weltevik.minerva.util.model.MinervaReadWriteException{
	    try {
	        String fields = (String) strings.get(currentLineNumber);
	        StringTokenizer st = new StringTokenizer(fields, "~");
	        GenericHelper.checkForClassMismatch(st.nextToken(), getClass().getName());
	        double localVersion = Double.parseDouble(st.nextToken());
	        id = Integer.parseInt(st.nextToken());
	        connCoreFileName = st.nextToken();
	        name = new NameDescription(TextHelper.convertEmptiesAndNewLines(st.nextToken()), TextHelper.convertEmptiesAndNewLines(st.nextToken()));


			if(localVersion < 1.3){
				connID = name.getShortDescription() + "_" + id;
			}




	        int numNodes = Integer.parseInt(st.nextToken());
			boolean modificationLogExists = false;


		  	if(localVersion >= 1.1){
					modificationLogExists = new Boolean(st.nextToken()).booleanValue();
				}

			try{
				if(localVersion >= 1.3){
					connID = st.nextToken();
				}
			} catch (NoSuchElementException ex) {
				Logger.logIfDebug("NoSuchElementException thrown when reading connID of object on line " + currentLineNumber + ". Falling back to dynamic connID based on name");
				connID = name.getShortDescription() + "_" + id;
			}


	 	   currentLineNumber++;

	        for (int i = 0; i < numNodes; i++) {
	            String nodeString = (String) strings.get(currentLineNumber);
	            ExtendedNode node = (ExtendedNode)Class.forName(nodeString.substring(0, nodeString.indexOf("~"))).newInstance();
	            currentLineNumber = node.read(strings, currentLineNumber);
	            extendedNodes.add(node);
	            node.addExtendedNodeListener(this);

	        }
		if(modificationLogExists){
			 modificationLog = new ModificationLog();
	        currentLineNumber = modificationLog.read(strings, currentLineNumber);
		}

	        //loop again now the nodes read in and set the ppmouts appropriately
	        for (int i = 0; i < extendedNodes.size(); i++) {
	          ExtendedNode node = (ExtendedNode)extendedNodes.get(i);
	          String cppmnais = node.getCurrentPartitionedParentModelNodeAltIds();
	          String dppmnais = node.getDefaultPartitionedParentModelNodeAltIds();
	          List nodeIds = new ArrayList();


	          if (!cppmnais.equals("")) {
	            nodeIds = TextHelper.readStrings(cppmnais);
	            for (int j = 0; j < nodeIds.size(); j++) {
		            String nodeId = (String)nodeIds.get(j);
		            ExtendedNode toAdd = getExtendedNode(nodeId);
		            if(toAdd != null){
		            	node.getCurrentPartitionedParentModelNodes().add(toAdd);
		            }
					}
	          }

	          if (!dppmnais.equals("")) {
	            nodeIds = TextHelper.readStrings(dppmnais);
	            for (int j = 0; j < nodeIds.size(); j++) {
	              String nodeId = (String)nodeIds.get(j);
	              ExtendedNode toAdd = getExtendedNode(nodeId);
	              if (toAdd != null) {
            	      node.getDefaultPartitionedParentModelNodes().add(toAdd);
            	  }
	            }
	          }
	        }
	    } catch (Exception e) {
	        e.printStackTrace(uk.co.weltevik.minerva.util.Logger.err());
	        throw new uk.co.weltevik.minerva.util.model.MinervaReadWriteException("Problem reading ExtendedBN at line " + currentLineNumber, e);
	    } 
	    return currentLineNumber;
	}


	// 2: methods
		public void changeNodeStates(ExtendedNode en, DataSet data) throws ExtendedBNException
		{
			// Rebuilds the node's states from data and always flags the node for NPT
			// recalculation, whatever its function mode.
			try
			{
				// The count is read before createExtendedStates replaces the states; read
				// afterwards it would already match data.size() and the children would never be
				// flagged.
				int noOfCurrentStates = en.getExtendedStates().size();
				
				en.createExtendedStates(data);
				//we know that the marginal and node potential is not good now
				en.setNptReCalcRequired(true);
				
				// Children are flagged only when the number of states changes, so relabelling with
				// the same count leaves their NPTs alone.
				if (noOfCurrentStates != data.size())
				{
					List children = this.getChildNodes(en);
					//we know that this child's NPT is now out of sync with this node
					// so flag the need for recalc
					for (int i = 0; i < children.size(); i++)
					{
						ExtendedNode childNode = (ExtendedNode) children.get(i);
						childNode.setNptReCalcRequired(true);
					}
				}
	
			} catch (ExtendedBNException ebne)
			{
				throw ebne;

			}
		}

		/**
		 * Like changeNodeStates, but only nodes in function mode 1 or 2 are flagged. For a
		 * RankedEN the labels come from en2 and the values from data, matched by position, so data
		 * needs at least as many points as en2 has states.
		 */
		public void changeNodeStates2(ExtendedNode en, ExtendedNode en2,DataSet data) throws ExtendedBNException
		{
			try
			{
				int noOfCurrentStates = en.getExtendedStates().size();
				if (en instanceof RankedEN){
					// take the state labels from en2 and the values from data
					DataSet ds=new DataSet();
					List cvtexs=en2.getExtendedStates();
					for(int j=0;j<cvtexs.size();j++){
						DataPoint dp=new DataPoint();
						ExtendedState exsc=((ExtendedState)cvtexs.get(j));
						dp.setLabel( exsc.getName().getShortDescription().toString());
						DataPoint dpdata=(DataPoint) data.getDataPoints().get(j);
						dp.setValue(dpdata.getValue());
						ds.addDataPoint(dp);
					}
					en.createExtendedStates(ds);
				}
				else if(en instanceof ContinuousIntervalEN){
					en.createExtendedStates(data);	
				}else if(en instanceof IntegerIntervalEN){
					en.createExtendedStates(data);	
				}else{
					en.createExtendedStates(data);
				}
				
				//we know that the marginal and node potential is not good now
				if(en.getFunctionMode()==2||en.getFunctionMode()==1)
					en.setNptReCalcRequired(true);
				
				if (noOfCurrentStates != data.size())
				{
					List children = this.getChildNodes(en);
					//we know that this child's NPT is now out of sync with this node
					// so flag the need for recalc
					for (int i = 0; i < children.size(); i++)
					{
						ExtendedNode childNode = (ExtendedNode) children.get(i);
						if(childNode.getFunctionMode()==2||childNode.getFunctionMode()==1)
							childNode.setNptReCalcRequired(true);
					}
				}
	
			} catch (ExtendedBNException ebne)
			{
				throw ebne;

			}catch(Exception e){
				// other exceptions are ignored
			}
		}
	/**
	 * Changes the type, then rebuilds the states from data. Children in mode 1 or 2 are flagged
	 * even when the state count is unchanged, unlike changeNodeStates.
	 */
	public ExtendedNode changeNodeType(ExtendedNode en, Class type, DataSet data) throws ExtendedNodeCreationException
	{
		try 
		{
			ExtendedNode newEn = this.changeNodeType(en, type);
			newEn.getExtendedStates().size();
			newEn.createExtendedStates(data);
			
			if (newEn instanceof ContinuousEN)
			{
				ContinuousEN cen = (ContinuousEN) newEn;
				if (cen.isDynamicallyDiscretisable() && cen.getFunctionMode() != 1)
				{
				}
				
			} else if (newEn.getFunctionMode() == 1 || newEn.getFunctionMode() == 2)
			{
				//we know that the marginal and node potential is not good now
				newEn.setNptReCalcRequired(true);
			}
			
			// Children are looked up from newEn, which has already replaced en in their parent
			// lists.
			List children = this.getChildNodes(newEn);
			//we know that this child's NPT is now out of sync with this node
			// so flag the need for recalc
			for (int i = 0; i < children.size(); i++)
			{
				ExtendedNode childNode = (ExtendedNode) children.get(i);
				if (childNode.getFunctionMode() == 1 || childNode.getFunctionMode() == 2)
				{
					//we know that the marginal and node potential is not good now
					childNode.setNptReCalcRequired(true);
				}
			}
			return newEn;
		} catch (ExtendedNodeCreationException e)
		{
			throw e;
		} catch (ExtendedBNException e)
		{
			throw new ExtendedNodeCreationException(e);
		}
	}

	/**
	 * Swaps en for a copy of the given class in place: same list slot, same place in each child's
	 * parent lists. ExtendedBNException and ExtendedNodeFunctionException are wrapped, so callers
	 * only see ExtendedNodeCreationException.
	 */
	public ExtendedNode changeNodeType(ExtendedNode en, Class type) throws ExtendedNodeCreationException
	{
		try 
		{
			// The copy is made before anything is changed, so if it throws, en is still listed,
			// still listened to and still a parent of its children.
			ExtendedNode newEn = en.copy(type);
			
			en.removeExtendedNodeListener(this);
			// The old position is kept so the new node takes the same slot and node order is
			// unchanged. en must belong to this BN, otherwise the index is -1 and remove fails.
			int position = this.extendedNodes.indexOf(en);
			
			this.extendedNodes.remove(position);
			
			// replace the old node by the new one in the children's parent lists
			List children = this.getChildNodes(en);
			for (int i = 0; i < children.size(); i++)
			{
				ExtendedNode child = (ExtendedNode) children.get(i);
				// Removing and re-adding at the same index keeps the child's parent order. The
				// default and current partitioned lists are handled separately because en may be
				// in one and not the other.
				int index = child.getDefaultPartitionedParentModelNodes().indexOf(en);
				if (index != -1)
				{
					child.getDefaultPartitionedParentModelNodes().remove(index);
					child.getDefaultPartitionedParentModelNodes().add(index, newEn);
				}
				index = child.getCurrentPartitionedParentModelNodes().indexOf(en);
				if (index != -1)
				{
					child.getCurrentPartitionedParentModelNodes().remove(index);
					child.getCurrentPartitionedParentModelNodes().add(index, newEn);
				}
			}
			
			this.extendedNodes.add(position, newEn);
			
			// This BN listens to the new node only once it is in the list, mirroring the removal
			// from the old node above.
			newEn.addExtendedNodeListener(this);
			
			// Fired only after the node list and all parent lists are updated, so listeners see
			// the finished replacement.
			extendedBNEventGenerator.fireExtendedNodeReplaced(this,en,newEn);
			
			return newEn;
		} catch (ExtendedNodeCreationException e)
		{
			throw e;
		} catch (ExtendedNodeFunctionException e)
		{
			throw new ExtendedNodeCreationException(e);
		}catch (ExtendedBNException e)
		{
			throw new ExtendedNodeCreationException(e);
		}
	}

	public List getPasteErrorLog()
	{
		return this.pasteErrorLog;
	}
	public boolean isPasteErrorCritical()
	{
		return this.pasteErrorCritical;
	}


	/**
	 * Every fire method copies the listener list under the lock and calls listeners outside it. A
	 * listener may then add or remove listeners during dispatch without disturbing the loop, and
	 * no lock is held while calling out.
	 */
	private class ExtendedBNEventGenerator
	{
	    ArrayList extendedBNListeners = new ArrayList();
	    
	    synchronized void addExtendedBNListener(ExtendedBNListener ebnl)
	    {
	        // Duplicates are ignored so a listener is called once per event.
	        if(extendedBNListeners.contains(ebnl)) return;
	        extendedBNListeners.add(ebnl);
	    }
	    
	    synchronized void removeExtendedBNListener(ExtendedBNListener ebnl)
	    {
	        extendedBNListeners.remove(ebnl);
	    }
	    
	    void fireExtendedBNNameDescriptionChanged(ExtendedBN ebn)
	    {
	        ArrayList copyExtendedBNListeners;
	        // make a copy of extendedBNListeners in synch block
	        synchronized (this)
	        {
	        	copyExtendedBNListeners = (ArrayList)extendedBNListeners.clone();
	        }
	        int size = copyExtendedBNListeners.size();
	        // With no listeners the method returns before building an event.
	        if ( size == 0 ) return;
	        
	        ExtendedBNEvent ebne = new ExtendedBNEvent(ebn);
	        ExtendedBNListener listener;
	        for(int i = 0;i<size;i++)
	        {
	            listener = (ExtendedBNListener)copyExtendedBNListeners.get(i);
	            listener.extendedBNNameDescriptionChanged(ebne);
	        }
	    }
	    
	    void fireExtendedBNPropagated(ExtendedBN ebn , String[] callSign)
	    {
	    	
	        ArrayList copyExtendedBNListeners;
	        // make a copy of extendedBNListeners in synch block
	        synchronized (this)
	        {
	        	copyExtendedBNListeners = (ArrayList)extendedBNListeners.clone();
	        }
	        int size = copyExtendedBNListeners.size();
	        if ( size == 0 ) return;
	        
	        ExtendedBNEvent ebne = new ExtendedBNEvent(ebn,"", callSign);
	        ExtendedBNListener listener;
	        for(int i = 0;i<size;i++)
	        {
	            listener = (ExtendedBNListener)copyExtendedBNListeners.get(i);
	            listener.extendedBNPropagated(ebne);
	        }
	        
	    }
	    
	    void fireExtendedNodeReplaced(ExtendedBN ebn, ExtendedNode oldNode, ExtendedNode newNode)
	    {
	        ArrayList copyExtendedBNListeners;
	        // make a copy of extendedBNListeners in synch block
	        synchronized (this)
	        {
	        	copyExtendedBNListeners = (ArrayList)extendedBNListeners.clone();
	        }
	        int size = copyExtendedBNListeners.size();
	        if ( size == 0 ) return;
	        
	        ExtendedBNEvent ebne = new ExtendedBNEvent(ebn);
	        ExtendedBNListener listener;
	        for(int i = 0;i<size;i++)
	        {
	            listener = (ExtendedBNListener)copyExtendedBNListeners.get(i);
	            listener.extendedNodeReplaced(ebne, oldNode,newNode, ebn);
	        }
	    }
	    
	    void fireExtendedNodeRemoved(ExtendedBN ebn, ExtendedNode exNode)
	    {
	        ArrayList copyExtendedBNListeners;
	        // make a copy of extendedBNListeners in synch block
	        synchronized (this)
	        {
	        	copyExtendedBNListeners = (ArrayList)extendedBNListeners.clone();
	        }
	        int size = copyExtendedBNListeners.size();
	        if ( size == 0 ) return;
	        
	        ExtendedBNEvent ebne = new ExtendedBNEvent(ebn);
	        ExtendedBNListener listener;
	        for(int i = 0;i<size;i++)
	        {
	            listener = (ExtendedBNListener)copyExtendedBNListeners.get(i);
	            listener.extendedNodeRemoved(ebne, exNode);
	        }
	    }
	    
	    void fireExtendedEdgeRemoved(ExtendedBN ebn, ExtendedNode exNode)
	    {
	        ArrayList copyExtendedBNListeners;
	        // make a copy of extendedBNListeners in synch block
	        synchronized (this)
	        {
	        	copyExtendedBNListeners = (ArrayList)extendedBNListeners.clone();
	        }
	        int size = copyExtendedBNListeners.size();
	        if ( size == 0 ) return;
	        
	        ExtendedBNEvent ebne = new ExtendedBNEvent(ebn);
	        ExtendedBNListener listener;
	        for(int i = 0;i<size;i++)
	        {
	            listener = (ExtendedBNListener)copyExtendedBNListeners.get(i);
	            listener.extendedEdgeRemoved(ebne, exNode);
	        }
	    }
	    
	    void fireExtendedBNAllEvidenceRetracted(ExtendedBN ebn , String[] callSigns)
	    {
	        ArrayList copyExtendedBNListeners;
	        // make a copy of extendedBNListeners in synch block
	        synchronized (this)
	        {
	        	copyExtendedBNListeners = (ArrayList)extendedBNListeners.clone();
	        }
	        int size = copyExtendedBNListeners.size();
	        if ( size == 0 ) return;
	        
	        ExtendedBNEvent ebne = new ExtendedBNEvent(ebn,"",callSigns);
	        ExtendedBNListener listener;
	        for(int i = 0;i<size;i++)
	        {
	            listener = (ExtendedBNListener)copyExtendedBNListeners.get(i);
	            listener.extendedBNAllEvidenceRetracted(ebne);
	        }
	    }
	    
	    void fireExtendedBNInconsistentEvidencePropagated(ExtendedBN ebn , 
	    		String errorText)
	    {
	        ArrayList copyExtendedBNListeners;
	        // make a copy of extendedBNListeners in synch block
	        synchronized (this)
	        {
	        	copyExtendedBNListeners = (ArrayList)extendedBNListeners.clone();
	        }
	        int size = copyExtendedBNListeners.size();
	        if ( size == 0 ) return;
	        
	        ExtendedBNEvent ebne = new ExtendedBNEvent(ebn, errorText);
	        ExtendedBNListener listener;
	        for(int i = 0;i<size;i++)
	        {
	            listener = (ExtendedBNListener)copyExtendedBNListeners.get(i);
	            listener.extendedBNInconsistentEvidencePropagated(ebne);
	        }
	    }
	    
	    void fireExtendedBNIDChanged(ExtendedBN ebn , int oldId){
	    	  ArrayList copyExtendedBNListeners;

		        // make a copy of extendedBNListeners in synch block

		        synchronized (this)

		        {

		        	copyExtendedBNListeners = (ArrayList)extendedBNListeners.clone();

		        }

		        int size = copyExtendedBNListeners.size();

		        if ( size == 0 ) return;

		        

		        ExtendedBNEvent ebne = new ExtendedBNEvent(ebn, oldId);

		        ExtendedBNListener listener;

		        for(int i = 0;i<size;i++)

		        {

		            listener = (ExtendedBNListener)copyExtendedBNListeners.get(i);

		            listener.extendedBNIDChanged(ebne);

		        }
	    }
	    
	    
	    void fireExtendedBNAboutToBePropagated(ExtendedBN ebn , String[] callSigns)
	    {
	        ArrayList copyExtendedBNListeners;
	        // make a copy of extendedBNListeners in synch block
	        synchronized (this)
	        {
	        	copyExtendedBNListeners = (ArrayList)extendedBNListeners.clone();
	        }
	        int size = copyExtendedBNListeners.size();
	        if ( size == 0 ) return;
	        
	        ExtendedBNEvent ebne = new ExtendedBNEvent(ebn,"", callSigns);
	        ExtendedBNListener listener;
	        for(int i = 0;i<size;i++)
	        {
	            listener = (ExtendedBNListener)copyExtendedBNListeners.get(i);
	            listener.extendedBNAboutToBePropagated(ebne);
	        }
	    }
	    
	  
	    /**
	     * If a listener throws ExtendedBNException it propagates from here, and listeners after it
	     * in the list are not called.
	     */
	    void fireExtendedBNConnBNNotFound(ExtendedBN ebn, boolean compile) 
	    throws ExtendedBNException
	    {
	        ArrayList copyExtendedBNListeners;
	        // make a copy of extendedBNListeners in synch block
	        synchronized (this)
	        {
	        	copyExtendedBNListeners = (ArrayList)extendedBNListeners.clone();
	        }
	        int size = copyExtendedBNListeners.size();
	        if ( size == 0 ) return;
	        
	        ExtendedBNEvent ebne = new ExtendedBNEvent(ebn,compile);
	        ExtendedBNListener listener;
	        for(int i = 0;i<size;i++)
	        {
	            listener = (ExtendedBNListener)copyExtendedBNListeners.get(i);
	            listener.extendedBNConnBNNotFound(ebne);
	        }
	    }
	    
	    void fireExtendedNodeEventFired(ExtendedBN ebn,ExtendedNodeEvent ene,String eventName)
	    {
	        ArrayList copyExtendedBNListeners;
	        // make a copy of extendedBNListeners in synch block
	        synchronized (this)
	        {
	        	copyExtendedBNListeners = (ArrayList)extendedBNListeners.clone();
	        }
	        int size = copyExtendedBNListeners.size();
	        if ( size == 0 ) return;
	        
	        ExtendedBNEvent ebne = new ExtendedBNEvent(ebn);
	        ExtendedBNListener listener;
			for (int i = 0; i < size; i++)
			{
				listener = (ExtendedBNListener) copyExtendedBNListeners.get(i);
				listener.extendedNodeEventFired(ebne, ene, eventName);
			}
	    }
	    
	    void fireExtendedNodeAdded(ExtendedBN ebn,ExtendedNode exNode)
	    {
	        ArrayList copyExtendedBNListeners;
	        // make a copy of extendedBNListeners in synch block
	        synchronized (this)
	        {
	        	copyExtendedBNListeners = (ArrayList)extendedBNListeners.clone();
	        }
	        int size = copyExtendedBNListeners.size();
	        if ( size == 0 ) return;
	        
	        ExtendedBNEvent ebne = new ExtendedBNEvent(ebn);
	        ExtendedBNListener listener;
	        for(int i = 0;i<size;i++)
	        {
	            listener = (ExtendedBNListener)copyExtendedBNListeners.get(i);
	            listener.extendedNodeAdded(ebne,exNode);
	        }
	    }
	    
	    void fireExtendedNodePasted(ExtendedBN exBN,ExtendedBN sourceEXBN,ExtendedNode sourceNode,
	    		ExtendedNode newExNode)
	    {
	        ArrayList copyExtendedBNListeners;
	        // make a copy of extendedBNListeners in synch block
	        synchronized (this)
	        {
	        	copyExtendedBNListeners = (ArrayList)extendedBNListeners.clone();
	        }
	        int size = copyExtendedBNListeners.size();
	        if ( size == 0 ) return;
	        
	        ExtendedBNEvent ebne = new ExtendedBNEvent(exBN);
	        ExtendedBNListener listener;
			for (int i = 0; i < size; i++)
			{
				listener = (ExtendedBNListener) copyExtendedBNListeners.get(i);
				listener.extendedNodePasted(ebne,sourceEXBN,sourceNode,newExNode);
			}
	    }
	    
	    void fireExtendedNodeAboutToBeCut(ExtendedBN targetEXBN,
	    		ExtendedBN sourceEXBN,int targetEXNodeID,int sourceEXNodeID,String nameCounter)
	    {
	        ArrayList copyExtendedBNListeners;
	        // make a copy of extendedBNListeners in synch block
	        synchronized (this)
	        {
	        	copyExtendedBNListeners = (ArrayList)extendedBNListeners.clone();
	        }
	        int size = copyExtendedBNListeners.size();
	        if ( size == 0 ) return;
	        
	        ExtendedBNEvent ebne = new ExtendedBNEvent(targetEXBN);
	        ExtendedBNListener listener;
			for (int i = 0; i < size; i++)
			{
				listener = (ExtendedBNListener) copyExtendedBNListeners.get(i);
				listener.extendedNodeAboutToBeCut(ebne,sourceEXBN,targetEXNodeID,sourceEXNodeID,nameCounter);
			}
	    }
	    
	    
	    void fireExtendedBNLearnt(ExtendedBN ebn)
	    {
	    	
	        ArrayList copyExtendedBNListeners;
	        // make a copy of extendedBNListeners in synch block
	        synchronized (this)
	        {
	        	copyExtendedBNListeners = (ArrayList)extendedBNListeners.clone();
	        }
	        int size = copyExtendedBNListeners.size();
	        if ( size == 0 ) return;
	        
	        ExtendedBNEvent ebne = new ExtendedBNEvent(ebn);
	        ExtendedBNListener listener;
	        for(int i = 0;i<size;i++)
	        {
	            listener = (ExtendedBNListener)copyExtendedBNListeners.get(i);
	            listener.extendedBNLearnt(ebne);
	        }
	        
	    }
	    

	}
	public void extendedNodeStatesReplaced(ExtendedNodeEvent ene)
	{
		// The event name string is passed to listeners unchanged.
		this.extendedBNEventGenerator.fireExtendedNodeEventFired(this, ene, "ExtendedNodeStatesWereReplaced");
	}
	public void extendedNodeAttributeChanged(ExtendedNodeEvent ene, int attribute)
	{
		this.extendedBNEventGenerator.fireExtendedNodeEventFired(this, ene, "Node Attribute Changed");
	}

	/**
	 * Returns a new list of the nodes whose temporary order flag is not set, in the order of
	 * getExtendedNodes.
	 */
	public List getUnmarkedTemporaryNodeOrderFlagNodes()
	{
		    List unmarkedExtendedNodes = new ArrayList();

			List allExtendedNodes = this.getExtendedNodes();
		
			for (int i = 0; i < allExtendedNodes.size(); i++)
			{
				ExtendedNode enode = (ExtendedNode) allExtendedNodes.get(i);
				if (enode.isTemporaryNodeOrderFlag()) continue;
				unmarkedExtendedNodes.add(enode);
			}
		    
			return unmarkedExtendedNodes;
	}

	/**
	 * For a given node, check that all its parents are marked in their
	 * temporaryNodeOrderFlags.
	 * @param enode
	 * @return true if all parent nodes marked, otherwise false.
	 */
	public boolean isAllParentExtendedNodesMarkedForOrdering(ExtendedNode enode)
		throws ExtendedBNException
	{
		// Returns false at the first unmarked parent. A node with no parents counts as fully
		// marked.
		boolean ok = true;  // assume is ok, until disproved
		
		enode.getId();
	
		List parents = this.getParentNodes(enode);
		
	    for (int i = 0; i < parents.size(); i++)
	    {
	        ExtendedNode parent = (ExtendedNode) parents.get(i);
	
	        if (!parent.isTemporaryNodeOrderFlag()) {
	            return false;
	        }
	    }
	
	    return ok;
	}



	@Override
	public List getConnections() 
	{
		return connections;
	}
	public void setChildren(List children) 
	{
		this.children = children;
	}
	public List getChildren() 
	{
		return children;
	}
	public int getParentId() 
	{
		return parentId;
	}
	public void setParentId(int parentId) 
	{
		this.parentId = parentId;
	}
	/**
	 * Estimates the progress length before a task starts. Only taskType 0, a paste, is counted;
	 * any other type stores 0. For a paste, attributes must hold the nodes at 0, the connections
	 * at 1, the paste type string at 2 and the source ExtendedBN at 3. Example "copy" of 3 nodes,
	 * 2 connections, one node in function mode 1: 3+2+3+12+3 = 23, scaled to 23.
	 */
	private void calculateLengthOfProgressableTask(int taskType,List attributes)
	{
		int totalLength=0;
		
		//if it's been pasted
		if (taskType==PROGRESSABLE_PASTE)
		{
			List nodesToPaste=(List)attributes.get(0);
			List nodeConnections=(List)attributes.get(1);
			String type=(String)attributes.get(2);
			ExtendedBN sourceBN=(ExtendedBN)attributes.get(3);
			final int NUM_NODES = nodesToPaste.size();
			totalLength+=NUM_NODES;
			
			//connections
			totalLength+=nodeConnections.size();
						 
			totalLength+=nodesToPaste.size();
			
			// The paste type is compared ignoring case.
			if (type.equalsIgnoreCase("copy"))
			{
				totalLength+=(4*NUM_NODES);
				
				for (int i=0; i<nodesToPaste.size(); i++)
				{
					ExtendedNode current=(ExtendedNode)nodesToPaste.get(i);
					if (current.getFunctionMode()==1
							||current.getFunctionMode()==2)
					{
						totalLength+=PROGRESS_COPY_EXPRESSION;
					}
				}
			}
			else if (this!=sourceBN)
			{
				totalLength+=NUM_NODES;

				for (int i=0; i<nodesToPaste.size(); i++)
				{
					ExtendedNode current=(ExtendedNode)nodesToPaste.get(i);
					if (current.getFunctionMode()==1
							||current.getFunctionMode()==2)
					{
						totalLength+=PROGRESS_CUT_UPDATE_EXPRESSION;
					}
				}
				
				totalLength+=NUM_NODES;
				
				totalLength+=NUM_NODES;
			}
			// The 1.02 factor adds about 2% headroom and intValue truncates, so the headroom only
			// shows from 50 units up: 49 becomes 49.98 and stays 49, while 50 becomes 51 and 100
			// becomes 102.
			totalLength=new Double((double)totalLength*PROGRESS_PASTE_BUFFER).intValue();
		}
		// Stored even when taskType is not a paste, so the length becomes 0 rather than staying at
		// -1.
		lengthOfProgressableTask=totalLength;
	}

	// Progressable interface
	public int getCurrentProgress()
	{
		return progress;
	}

	public int getLengthOfProgressableTask()
	{
		return lengthOfProgressableTask;
	}

	public void terminateProgressableTask()
	{
		//TODO give effect to this - not yet implemented
	}

	public boolean isProgressableTaskDone()
	{
		return this.progressableTaskDone;
	}

	public void resetProgressableTask()
	{
	   progress=0;
	   // -1 is the same "not yet calculated" value the field starts with.
	   lengthOfProgressableTask=-1;
	   progressableTaskDone=false;
	   terminateProgressableTask=false;
	}


	// Other methods
	
	public void updateCurrentProgress(int inc)
	{
		// Progress is not capped at the task length, and a negative inc lowers it.
		progress+=inc;
	}



	/**
	*  Forces the CoreBN controlled by this ExtendedBN to update the sizes of its
	*  Node Probability Tables.
	* 
	*  @param autoselectNodes passed on to the CoreBN's update.
	*  @throws ExtendedBNException if the CoreBN fails to update.
	*/
	public void forceCoreNPTsSizeUpdates(boolean autoselectNodes) throws ExtendedBNException
	{
		try
		{
			// CoreBNException is wrapped so callers deal only with ExtendedBNException.
			this.getConnBN().forceNPTsSizeUpdates(autoselectNodes);
		} catch (CoreBNException e)
		{
			throw new ExtendedBNException(e);
		}
	}


	public Hashtable getFinalMarginalList()
	{
		return this.finalMarginalList;
	}
	public void setFinalMarginalList(Hashtable finalMarginalList)
	{
		 // The given table itself is stored, not a copy, so later changes by the caller show
		 // through getFinalMarginalList.
		 this.finalMarginalList=finalMarginalList;
	}

	/**
	 * @param model the model to which this object is attached.
	 */
	public void setModel(Model model) {
		this.model = model;
	}

	/**
	 * 
	 * @return the model to which this object is attached.
	 */
	public Model getModel() {
		return this.model;
	}

	public void setscnStats(String Connodeid, int index, Properties stats) {
		// Replaces any stats already stored under the same id and index.
		scnstatsmap.put(Connodeid + "_" + index, stats);
	}

	/**
	 * Returns null when no stats were stored for this id and index.
	 */
	public Properties getscnStats(String Connodeid, int index) {
		return (Properties) scnstatsmap.get(Connodeid + "_" + index);
	}

	/**
	 * Returns boolean indicating if ExtendedBN has any hidden nodes.
	 * 
	 * @return True if there is a least one node in IDM that is hidden, else false.
	 * @throws ExtendedBNException if something goes wrong
	 */
	public boolean anyNodesHidden() throws ExtendedBNException {
		// An empty node list gives false. Any exception while scanning, including one from a null
		// node list, is rethrown wrapped in ExtendedBNException.
		boolean anyNodesHidden = false;
	
		try {
			if (extendedNodes.isEmpty()) {
				return anyNodesHidden;
			}
			ExtendedBN bn = this;
			for (int i = 0; i < this.extendedNodes.size(); i++) {
				ExtendedNode node = (ExtendedNode)this.extendedNodes.get(i);
				
				if(!node.getVisible()){
					anyNodesHidden = true;
					
				}
					
			}
			
		} catch (Exception e) {
			throw new ExtendedBNException(e);
		}
		
		return anyNodesHidden;
	}

	 /**
	  * Returns true if n1 and n2 are found dependent under the evidence in theScenario. Same
	  * connNodeId or a direct arc gives true whatever is observed. Otherwise converging, serial
	  * and diverging connections are tried in that order, returning on the first open one.
	  */
	 public boolean isDconnected(ExtendedNode n1, ExtendedNode n2,Scenario theScenario) throws ExtendedNodeNotFoundException, ExtendedBNException {
		
		boolean flag = false;
		
		/*  check if a direct link exists between the nodes */
		
		if (n1.getConnNodeId().equals(n2.getConnNodeId())){
			
			/* they are the same node */
			flag = true;
			return flag;
		}
		 
		if(this.containNode(n2,this.getChildNodes(n1))){
			
			/*  n2 is a child of n1 */
			flag = true;
			return flag;
		}	
		
		if(this.containNode(n1,this.getChildNodes(n2))){
			
			/*  n1 is a child of n2 */
			flag = true;
			return flag;
		}	
		
		/*  step:1 check if serial connection exists between the nodes*/
	
		List Enodes = this.getExtendedNodes();
		
		/* assigning ID to each node*/
		
		int t;
		// Each node's mid is overwritten with its list index. set_edgeList reads mid to build its
		// edge strings, so this must run before it.
		for (t=0;t<Enodes.size();t++){
		ExtendedNode n = (ExtendedNode)Enodes.get(t);
		n.mid = t;
		}
		
		
		List edlst = new ArrayList();
		edlst = set_edgeList(Enodes);
		
		List plst1 = this.getAntecedants(n1);
		
		List dlst1 = this.getDescendents(n1);
		
		List plst2 = this.getAntecedants(n2);
		
		List dlst2 = this.getDescendents(n2);
		
		// The graph's edges refer to the mid indices just assigned.
		Graph gp = new Graph(Enodes, edlst);
		
		
		/* 1A: check for convergence connection */
		
		List commnodes = this.find_commonNodes(dlst1,dlst2);
		
		List alldescents = new ArrayList();
		
		if (commnodes.size()!=0){
			
			
			for (int s=0;s<commnodes.size();s++){
				
				alldescents.add(commnodes.get(s));
			}
		
			// If every path from either source to the common descendants is blocked, the collider
			// test is skipped.
			if (this.isConvergence_blocked(gp,theScenario,n1,n2,commnodes)){
				
				/* all convergent paths are blocked */
				
			}
			else{
			
				/* find all the descendents of the commnodes including the common node itself*/
		
				int w;
				for (w=0;w<commnodes.size();w++){
				
					ExtendedNode cnode = (ExtendedNode)commnodes.get(w);
					List cnode_desc = this.getDescendents(cnode); 
				
					int m;
					for (m=0;m<cnode_desc.size();m++){
				
						ExtendedNode dnode = (ExtendedNode)cnode_desc.get(m);
						if (!this.containNode(dnode,alldescents) ){
							alldescents.add(dnode);
						}	
					}
				}	
			
				/* now check whether the path from a descendent to the node1/node2, is open */
				int f;
				// A collider opens when an observed common descendant, or an observed descendant
				// of one, is reached along unblocked serial paths from both n1 and n2.
				for(f=0;f<alldescents.size();f++){
				
					ExtendedNode mnode = (ExtendedNode)alldescents.get(f);
				
					Observation observation = null;
					
					try {
						observation = theScenario.getObservation(this.id, mnode.getId());
					} catch (Exception e) {
						/*  do nothing - no observation entered */
						
					}
				
					if (observation!=null){
					
					 	/* now check if a path from the Src(node) to the influencing (mNode) node is open */
					
						if (!(isSerial_blocked(gp,theScenario,n1,mnode) || isSerial_blocked(gp,theScenario,n2,mnode)) ){
																
						flag = true;
						return flag; /* as soon as an link is found amongst two nodes the program returns true*/
						}
					
					}	
			
				}
														 
			}
		}
		/* 1B: check for serial connection */
	
		if (dlst1.contains(n2)){
		
			/* n2 is the descendent of n1*/
			
			if (!isSerial_blocked(gp,theScenario,n1,n2)){
														  
				flag = true;
				return flag; /* as soon as an link is found amongst two nodes the program returns true*/
				
			}	
		
		}
		if (dlst2.contains(n1)){
		
			/* n1 is the descendent of n2 */
			
			if (!isSerial_blocked(gp,theScenario,n2,n1)){
														  
				flag = true;
				return flag; /* as soon as an link is found amongst two nodes the program returns true*/
			}	
		}
		
		/*   step 2: check whether divergence connection exists between the nodes or not */
		
		
		List commnodes2 = this.find_commonNodes(plst1,plst2);
		
		// This is the same list as commnodes2, not a copy.
		List allprescedents = commnodes2;
		
		if (allprescedents.size()!=0){
			if(this.isDivergence_blocked(gp,theScenario,n1,n2,commnodes2)){
				
				/* all divergent paths are blocked */
				
			}
			else{
				
			
				/* now find all the observed/hard evidenced prescedents */
				
				int evcount = 0;
				int f;
				for(f=0;f<allprescedents.size();f++){
				
					ExtendedNode mnode = (ExtendedNode)allprescedents.get(f);
				
					Observation observation = null;
					
					try {
						observation = theScenario.getObservation(this.id, mnode.getId());
					} catch (Exception e) {
						/*  do nothing - no observation entered */
						
						}
				
					// A common ancestor counts as closed if it is observed or its serial paths to
					// both nodes are blocked. Any ancestor left uncounted leaves the divergence
					// open.
					if (observation!=null){
					
					 	evcount++;
					}
					else{
					
				
						/* check if a path from the Src(node) to the influencing (mNode) node is closed */
					
						if (this.isSerial_blocked(gp,theScenario,mnode,n1)){
														
							if (this.isSerial_blocked(gp,theScenario,mnode,n2)){
														
								evcount++;
								
								
							}	
						}
						
					}
					
				}
				if (evcount != allprescedents.size()){
					
					/* nodes may be associated via an un-instantiated parent */
										  
					flag = true;
					return flag;
				}
				
			}
		}	
		
		return flag;
	}

	/**
	 * Blocked when every common node is cut off from dest1, or every one from dest2. An empty
	 * commnodes list gives 0 == 0, so it reports blocked.
	 */
	private boolean isDivergence_blocked(Graph gp, Scenario sc,ExtendedNode dest1,ExtendedNode dest2, List commnodes){
		
		boolean flag = false;
		int pathscount1 = 0;
		
		int u;
		for(u=0;u<commnodes.size();u++){
			
			ExtendedNode cmnode = (ExtendedNode)commnodes.get(u);
			
	  		if (this.isSerial_blocked(gp,sc,cmnode,dest1)){
				
	  			pathscount1++;
		
			}		
		}	
		
		if (pathscount1 == commnodes.size()) {
			
			flag = true;
			return flag;
					
		}
		
		
		int pathscount2 = 0;
		
		for(u=0;u<commnodes.size();u++){
			
			ExtendedNode cmnode = (ExtendedNode)commnodes.get(u);
			
	  		if (this.isSerial_blocked(gp,sc,cmnode,dest2)){
				
	  			pathscount2++;
		
			}		
		}	
		
		if (pathscount2 == commnodes.size()) {
			
			flag = true;
			return flag;
					
		}
		
		return flag;
		
	}

	/**
	 * Mirror of isDivergence_blocked with the paths run from each source to the common
	 * descendants; empty commnodes also reports blocked.
	 */
	private boolean isConvergence_blocked(Graph gp, Scenario sc,ExtendedNode source1,ExtendedNode source2, List commnodes){
		
		boolean flag = false;
		int pathscount1 = 0;
		
		int u;
		for(u=0;u<commnodes.size();u++){
			
			ExtendedNode cmnode = (ExtendedNode)commnodes.get(u);
			
	  		if (this.isSerial_blocked(gp,sc,source1,cmnode)){
				
	  			pathscount1++;
		
			}		
		}	
		
		if (pathscount1 == commnodes.size()) {
			
			flag = true;
			return flag;
					
		}
		
		
		int pathscount2 = 0;
		
		for(u=0;u<commnodes.size();u++){
			
			ExtendedNode cmnode = (ExtendedNode)commnodes.get(u);
			
	  		if (this.isSerial_blocked(gp,sc,source2,cmnode)){
				
	  			pathscount2++;
		
			}		
		}	
		
		if (pathscount2 == commnodes.size()) {
			
			flag = true;
			return flag;
					
		}
		
		return flag;
		
	}

	/**
	 * A path counts as blocked by any observed node strictly between its ends. The blocked
	 * paths are counted and compared with the path count: 3 paths with 3 blocked gives
	 * blocked, with 2 gives open. No path at all (0 < 0 is false)
	 * also gives blocked.
	 */
	private boolean isSerial_blocked(Graph gp, Scenario sc,ExtendedNode source, ExtendedNode dest){
	
		boolean flag = false;
		
		AF operation = new AF(gp,source,dest);
		operation.getResult();
		
		ArrayList<ArrayList>paths = operation.getPaths();
		ArrayList path;
		
		int evcount=0;
		
		int i;
		for (i=0;i<paths.size();i++){
			path=null;
			 
			path = paths.get(i); 
			
			int j;
			// j runs from 1 to size-2, so source and dest are never tested for evidence. A path
			// adds at most one to evcount; the scan stops at its first observed node.
			final int evcountBefore = evcount;
			for(j=1;j<(path.size()-1) && evcount==evcountBefore;j++){
				
				ExtendedNode mnode = this.getExtendedNodeWithUniqueIdentifier(path.get(j).toString());
				
				Observation observation = null;
				
				try {
					// mnode.getId() sits inside the try, so a null lookup result is caught here
					// and treated like a node without an observation.
					observation = sc.getObservation(this.id, mnode.getId());
				} catch (Exception e) {
					/*  do nothing - no observation entered */
						
					}
			
				if (observation!=null){
				
				 	evcount++;
				}
				
				
			}
			
			
		}
		
		
		if (evcount < paths.size()){
			
			/* there are open paths from source to dest */
			
			flag=false; 
					
		}
		
		else{
			
			/* all paths from source to dest are blocked */
			
			flag=true; 
			
		}
		
		return flag; 
	}	

   	private List set_edgeList(List nodes) throws ExtendedBNException {
   		
   		List lst = new ArrayList();
   		
   		
   		int i;
   		for (i=0;i<nodes.size();i++){
   			
   			
   			ExtendedNode node = (ExtendedNode)nodes.get(i);
   			List pnodes = this.getParentNodes(node);
   			
   			
   			
   			if(pnodes.size()!=0){
				
   				int j;
   				for (j=0;j<pnodes.size();j++){
					
   					ExtendedNode pnode = (ExtendedNode)pnodes.get(j);
   			
   					// Edges are "parentMid-childMid" strings; a parent at index 0 and child at
   					// index 3 give "0-3". Duplicates are dropped.
   					String str = ((Integer) pnode.mid).toString() + '-' + ((Integer) node.mid).toString();
   			
   					if (!this.str_exist(str,lst)){
   			
   						lst.add(str);
   					}
   			
   				}
   			}
   		}
   		
   		
   		return lst;
   	}
   	private boolean str_exist(String str1, List lst){
		boolean flag = false;
		
		int i;
		for(i=0;i<lst.size();i++){
			
			String str = (String)lst.get(i);
			
			
			if (str.equals(str1)){
				
				flag = true;
				return flag;
			}
			
		}
		
		return flag;
	}

   	private boolean containNode(ExtendedNode node, List lst) throws ExtendedNodeNotFoundException
	{
		boolean flag = false;
		
	
		int i;
		for(i=0;i<lst.size();i++){
			
			ExtendedNode n = (ExtendedNode)lst.get(i);
			
			// Membership is by connNodeId, not object identity.
			if(n.getConnNodeId().equals(node.getConnNodeId())){
				
				flag =true;
				return flag;
				
			}
		}
		
		
		return flag;
	}


	/**
	 * Returns entries of list1 whose connNodeId matches one in list2. A node matched by several
	 * list2 entries is added once per match.
	 */
	private List find_commonNodes(List list1, List list2){
		
		List nodelist = new ArrayList();
		
		
		int i;
		for (i=0;i<list1.size();i++){
			
			
			ExtendedNode node1 = (ExtendedNode)list1.get(i);
			
			
			int j;
			
			for(j=0;j<list2.size();j++){
				
				ExtendedNode node2 = (ExtendedNode)list2.get(j);
				
				if(node1.getConnNodeId().equals(node2.getConnNodeId())){
					
					nodelist.add(node1);
					
					
				}
				
			}
			
		}
		return nodelist;
		
	}
	/**
	 * find the prescedents of a given ExtendedNode 
	 *
	 */
	public List getAntecedants(ExtendedNode node) throws ExtendedBNException {
			
			/* get the immediate parent(s) of the passed ExtendedNode */
						
			List lst = this.getParentNodes(node);
			
   			if(lst.size()!=0){
				
   				int j;
   				for (j=0;j<lst.size();j++){
					
   					ExtendedNode pnode = (ExtendedNode)lst.get(j);
   			   			
   					// The loop re-reads lst.size(), so ancestors appended here are expanded too.
   					// add_nodes grows and returns the same list, deduplicated by connNodeId.
   					lst = this.add_nodes(lst,this.getAntecedants(pnode));
   			
   				
   				}
   			}
   			
			return lst;		
	}

	/**
	 * Returns true if the node with the given id is the node checkId or has it as a descendant.
	 */
	public boolean nodeIsOrHasDescendant(String nodeId, String checkId) throws ExtendedBNException {
		// Ids compare case-insensitively. The walk recurses depth-first through connBN, and a
		// CoreBNException for an unknown id surfaces as ExtendedNodeNotFoundException.
		if (nodeId.equalsIgnoreCase(checkId)) {
			return true;
		}
		String[] childIds;
		try {
			childIds = connBN.getChildrenIds(nodeId);
		} catch (CoreBNException ex) {
			throw new ExtendedNodeNotFoundException("Node with id `" + nodeId + "` not found", ex);
		}
		for (String childId : childIds) {
			if (nodeIsOrHasDescendant(childId, checkId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * find the descendents of a given ExtendedNode 
	 *
	 */
	public List getDescendents(ExtendedNode node) throws ExtendedBNException {
			
			/* get the immediate child(ren) of the passed ExtendedNode */
			
			List lst = this.getChildNodes(node);
			
   			if(lst.size()!=0){
				
   				int j;
   				for (j=0;j<lst.size();j++){
					
   					ExtendedNode pnode = (ExtendedNode)lst.get(j);
   			   			
   					// Same growing-list walk as getAntecedants, over children; the list keeps each
   					// connNodeId once.
   					lst = this.add_nodes(lst,this.getDescendents(pnode));
   			
   				}
   			}
   			
			return lst;		
	}

	public List add_nodes(List lst1, List lst2) throws ExtendedNodeNotFoundException{
   	
   		int i;
   		for (i=0;i<lst2.size();i++){
   			
   			
   			ExtendedNode n = (ExtendedNode)lst2.get(i);
   			
   			if (!this.containNode(n,lst1)){
   				
   				lst1.add(n);
   			}
   		}
   		
   		return lst1;	
	}   	


    public double getConfidence() {
        return confidence;
    }

    public void setConfidence(double confidence) {
        // Values outside 0..1, and NaN, leave the confidence unchanged without any error.
        if(confidence>=0 && confidence<=1) 
        this.confidence = confidence;
    }

    /**
     * Fail any node whose expression consumes the marginal of some other node
     * when that node depends on it through the network's arcs, or of itself.
     */
    private void checkMarginalFunctionsAcyclic() {
		for (int i = 0; i < this.extendedNodes.size(); i++) {
			ExtendedNode consumer = (ExtendedNode) this.extendedNodes.get(i);
			for (String srcId : marginalReferenceSourceIds(consumer)) {
				if (srcId == null || srcId.isEmpty())
					continue;
				// Ids that match no node are skipped, not reported.
				ExtendedNode source = this.getExtendedNodeWithUniqueIdentifier(srcId);
				if (source == null || (source != consumer && !consumerReachesSource(consumer, source)))
					continue;
				expressionMessages
						.add("Invalid expression in " + consumer.getName().getShortDescription() + " ["
								+ consumer.getConnNodeId() + "]: consumes the marginal of node '" + srcId
								+ "', but '" + srcId + "' depends on '" + consumer.getConnNodeId()
								+ "' through the network's arcs. That forms a cycle a one-way marginal function"
								+ " cannot resolve. Break the loop, or feed the value in as a genuine parent instead.");
				expressionStatus.add("notok");
				consumer.setNptReCalcRequired(true);
			}
		}
    }

    /** The node ids referenced by marginal functions in a node's main and partitioned expressions. */
    private List<String> marginalReferenceSourceIds(ExtendedNode node) {
		List<String> ids = new ArrayList<>();
		ExtendedNodeFunction main = node.getExpression();
		if (main != null)
			ids.addAll(MarginalFunctions.referenceSourceIds(main.getName(), main.getParameters()));
		List parts = node.getPartitionedExpressions();
		if (parts != null)
			for (int i = 0; i < parts.size(); i++)
				if (parts.get(i) instanceof ExtendedNodeFunction) {
					ExtendedNodeFunction enf = (ExtendedNodeFunction) parts.get(i);
					ids.addAll(MarginalFunctions.referenceSourceIds(enf.getName(), enf.getParameters()));
				}
		return ids;
    }

    /** Does the consumer feed the source, i.e. is the source reachable along child arcs from the consumer? */
    private boolean consumerReachesSource(ExtendedNode consumer, ExtendedNode source) {
		String target = source.getConnNodeId();
		Set<String> seen = new HashSet<>();
		ArrayDeque<String> stack = new ArrayDeque<>();
		stack.push(consumer.getConnNodeId());
		while (!stack.isEmpty()) {
			String id = stack.pop();
			if (!seen.add(id))
				continue;
			String[] children;
			try {
				children = this.getConnBN().getChildrenIds(id);
			} catch (Exception e) {
				continue;
			}
			if (children == null)
				continue;
			for (String c : children) {
				if (c.equals(target))
					return true;
				stack.push(c);
			}
		}
		return false;
    }

	/**
	 * Add the existing node ids referenced by one of a node's expressions, and the
	 * node-id arguments of the CompoundSum, NFold and PointAvailability functions,
	 * as variables to the given parser.
	 */
	private void declareNodeReferenceArguments(ExpressionParser parser, ExtendedNodeFunction enf) {
	    if (enf == null)
	        return;
	    // rebuild the whole expression text so every node reference it uses is found
	    StringBuilder full = new StringBuilder(String.valueOf(enf.getName())).append('(');
	    List readerParams = enf.getParameters();
	    if (readerParams != null) {
	        for (int i = 0; i < readerParams.size(); i++) {
	            if (i > 0)
	                full.append(',');
	            full.append(String.valueOf(readerParams.get(i)));
	        }
	    }
	    full.append(')');
	    for (String refId : ScalarProbabilitySupport.referencedSourceIds(full.toString())) {
	        if (refId == null || refId.isEmpty() || this.getExtendedNodeWithUniqueIdentifier(refId) == null)
	            continue;
	        try {
	            // Registered with 0 so the parser accepts the name; failures to add are ignored.
	            parser.addVariable(refId, 0D);
	        } catch (Exception e) {
	            // ignore
	        }
	    }
	    if (enf.getParameters() == null)
	        return;
	    int[] positions;
	    if ("CompoundSum".equals(enf.getName()))
	        positions = CompoundSum.NODE_REFERENCE_POSITIONS;
	    else if (NFold.isNFold(enf.getName()))
	        positions = NFold.NODE_REFERENCE_POSITIONS;
	    else if (PointAvailability.isPointAvailability(enf.getName()))
	        positions = PointAvailability.NODE_REFERENCE_POSITIONS;
	    else
	        return;
	    List params = enf.getParameters();
	    for (int i = 0; i < positions.length; i++) {
	        int at = positions[i];
	        // Reference positions beyond the supplied parameters are skipped; ids are trimmed
	        // before lookup.
	        if (at >= params.size())
	            continue;
	        String id = String.valueOf(params.get(at)).trim();
	        if (id.isEmpty() || this.getExtendedNodeWithUniqueIdentifier(id) == null)
	            continue;
	        try {
	            parser.addVariable(id, 0D);
	        } catch (Exception e) {
	            // ignore
	        }
	    }
	}

	/**
	 * Reserved keywords in expressions.
     * Any keywords in expression which are not reserved must
     * be aliases of other nodes in the Bayesian Network.
     */
    public static final String[] RESERVED_KEYWORDS = 
        {"TimeSeries","SeriesForecast","SeriesState","SeriesChangeTime","ARForecast",
		 "MultivariateNormal","MvnMean","MvnSd","MvnCorrelation","MvnPredict","FactorModel",
		 "NormalMixture","MultiResponse","MultiResponseValue","Regression","RegressionCoefficient",
        "Beta","BetaPert","Binomial","ChiSquared","Comparative","DecisionUniform","Exponential","ExtremeValue","FV","Gamma","Geometric","Hypergeometric","IRR","Indicator",
        "LIST","LogNormal","Logistic","MIRR","MultinomialLogit","NegativeBinomial","Normal","PV","Poisson","Student","TNormal","Triangle",
        "UDivide","UMinus","UPlus","Uniform","Weibull","XIRR","YTM","abs","acos","acosh","and","andgate",
        "annuity","annuityDue","arg","asin","asinh","atan","atan2","atanh","availability","availabilityExpT","avg","bLife",
        "binom","binomialCall","binomialCallAmerican","binomialPut","binomialPutAmerican","black76Call","black76Put","bondPrice","bpv",
        "bsCall","bsCallDelta","bsCallDiv","bsCallRho","bsCallTheta","bsGamma","bsPut","bsPutDelta","bsPutDiv","bsPutRho","bsPutTheta","bsVega",
        "ceil","cmod","complement","complex","compound","conj","convexity","cos","cosec","cosh","cot","cp","cpk","cpl","cpm","cpu","csp",
        "db","dbAmplitude",
        // growth
        "logisticGrowth","gompertz",
        // diagnostic test accuracy
        "testPositiveRate","testPPV","testNPV","roganGladen","testLRPos","testLRNeg","serialSens","serialSpec","parallelSens","parallelSpec","poolPositiveRate","testedPrev",
        // growth-model helpers
        "exponentialGrowth","richards","vonBertalanffy",
        // pricing / commercial
        "bass","bassRate","bassPeakTime","hillSaturation","expSaturation","adstock","elasticity","clv","clvFinite","softmaxShare","nps",
        // utility / microeconomics
        "cobbDouglas","ces","crra","cara","hyperbolicDiscount","prospectValue","probWeight","gini","theil","atkinson",
        // finance
        "fisherRealRate","realValue",
        "Cauchy","Pareto","Laplace","GEV","GeneralisedPareto","mean","median","mode","sd","variance","percentile",
        "valueAtRisk","condValueAtRisk","discountContinuous","discountFactor","dpmo","dv01","e","effectiveRate","exp","expit",
        "false","floor","forwardPrice","fvAnnuity","fvAnnuityDue","gAnnuity","gPerpetuity","hazardWeibull","i","if","im","impliedVolCall","impliedVolPut",
        "intcont","internal_int_contDiscretePoint",
        "layer","lg","ln","log","logit","macaulayDuration","max","mfromn","min","mixminmax","mod","modifiedDuration","mtbf","mttf",
        "mttfWeibull","nand","noisyand","noisyor","nominalRate","nor","not","npv","or","orgate","pand","perpetuity","pbetween","pfd_and","pfd_or","pFalse",
        "pgt","phi","pi","plt","pmt","pointAvailability","polar","pow","pp","ppk","ppmDefective","probit","product","pstate",
        "pTrue","pv01","rand","re","reliabilityExp","reliabilityWeibull","retention","rint","round","sec","sigmaLevel","signum",
        "sin","sinh","sqrt","stopLoss","str","sum","tan","tanh","true","unavailability","val","voting","vsum","wmax",
        "wmean","wmin","wsp","xnor","xor","yieldNormal","zBench","zScore"};

    /**
	 * Returns the number of ancestors of the given node.
	 * 
	 * @param node The node in which you want to get the number of ancestor nodes. 
	 * @return The number of ancestor nodes of the given node.
	 * @throws ExtendedBNException if something went wrong retrieving from the IDM.
	 */
	public int nodeGetAncestorsCount(ExtendedNode node) throws ExtendedBNException {
		
		// The set holds each ancestor once, so shared ancestors reached along several routes count
		// once.
		HashSet<ExtendedNode> ancestors = new HashSet();
		this.nodeAncestorsToSet(node, ancestors);
		return ancestors.size();
		
		
	}	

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
				final int numOfPartitions = ((List<ExtendedNode>) node.getCurrentPartitionedParentModelNodes())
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
