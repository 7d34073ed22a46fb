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

public class ExtendedBN implements ExtendedNodeListener, Nameable ,Writable,Connectable, NamedFamilyMember, Progressable{

	private Properties stats=null;
	private Hashtable finalMarginalList = new Hashtable();
	private Hashtable finalMeanList = new Hashtable();
	public boolean inconsistentEvidenceWarningGiven=false;
	public double inconsistentEvidenceWarningGivenCounter=0;
	private HashMap scnstatsmap= new HashMap();
	private double version=1.3;
	List children=new ArrayList();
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
	private CoreBN connBN;
	private int id;
	private String connID = "";
	private List extendedNodes;
	/**
	 * Optional simulation settings; {@code null} means the default applies.
	 */
	private Double simulationEntropyConvergenceTolerance = null;
	private Integer simulationNoOfIterations = null;
	private Double simulationEvidenceTolerancePercent = null;
	private String splitMetric = null;
	private Long particleSeed = null;
	private Double particleTargetSe = null;
	private String engineOverride = null;
	private List connections;
	private ExtendedBNEventGenerator extendedBNEventGenerator;
	private String[] propagationCallSigns = null;
	private String type = "";
	private boolean messagepassingMarkedFlag = false;
	private List pasteErrorLog = new ArrayList();
	private boolean pasteErrorCritical = false;
	/*progress bar fields*/
	public static final int PROGRESSABLE_PASTE=0;

	protected int lengthOfProgressableTask=-1;
	protected int progress=0;
	protected boolean progressableTaskDone=false;
	protected boolean terminateProgressableTask=false;

	private ModificationLog modificationLog = null;

	protected Model model=null;
	public ArrayList<String> expressionMessages=new ArrayList<String>();
	public ArrayList<String> expressionStatus=new ArrayList<String>();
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
}
