package uk.co.weltevik.minerva.model.extendedbn;

import com.singularsys.jep.JepException;
import com.singularsys.jep.PostfixMathCommandI;
import com.singularsys.jep.parser.Node;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.dom4j.Element;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.OutputLogHTMLWriter;
import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNException;
import uk.co.weltevik.minerva.model.corebn.CoreBNInconsistentEvidenceException;
import uk.co.weltevik.minerva.model.corebn.CoreBNNode;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeList;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.util.AF;
import uk.co.weltevik.minerva.model.extendedbn.util.Graph;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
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
import uk.co.weltevik.minerva.util.nptgenerator.Comparative;
import uk.co.weltevik.minerva.util.nptgenerator.ExpressionParser;
import uk.co.weltevik.minerva.util.nptgenerator.Function;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGenerator;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorException;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorInsufficientStateRangeException;
import uk.co.weltevik.minerva.util.nptgenerator.Normal;
import uk.co.weltevik.minerva.util.nptgenerator.Uniform;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.MFromN;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.NoisyAnd;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.NoisyOr;

/**
 * Model class to store a Bayesian Network, typically corresponding to
 * a risk object in a {@link Model} object
 */
public class ExtendedBN implements ExtendedNodeListener, Nameable, Writable,
		Connectable, NamedFamilyMember, Progressable {

	private Properties stats = null;
	private Hashtable finalMarginalList = new Hashtable();
	private Hashtable finalMeanList = new Hashtable();
	private boolean logDone = false;
	public boolean inconsistentEvidenceWarningGiven = false;
	public double inconsistentEvidenceWarningGivenCounter = 0;

	private HashMap scnstatsmap = new HashMap();

	public static double version = 1.3;

	List children = new ArrayList();
	int parentId = -1;

	private NameDescription name;

	private static final int PROGRESS_SINGLE_UNIT = 1;
	private static final int PROGRESS_COPY_EXPRESSION = 3;
	private static final int PROGRESS_CUT_UPDATE_EXPRESSION = 2;
	private static final double PROGRESS_PASTE_BUFFER = 1.02;

	private String connCoreFileName;
	private CoreBN connBN;
	private int id;
	private String connID = "";
	private List extendedNodes;
	private List connections = new ArrayList();
	private ExtendedBNEventGenerator extendedBNEventGenerator;
	private String[] propagationCallSigns = null;
	private String type = "";
	private boolean messagepassingMarkedFlag = false;
	private List pasteErrorLog = new ArrayList();
	private boolean pasteErrorCritical = false;
	public static final int PROGRESSABLE_PASTE = 0;
	protected int lengthOfProgressableTask = -1;
	protected int progress = 0;
	protected boolean progressableTaskDone = false;
	protected boolean terminateProgressableTask = false;
	private ModificationLog modificationLog = null;
	protected Model model = null;
	public ArrayList<String> expressionMessages = new ArrayList<String>();
	public ArrayList<String> expressionStatus = new ArrayList<String>();
	private double confidence = 0;

/**
 * Constructs a new empty ExtendedBN for the given model.
 * ExtendedBNs are usually created by the static createExtendedBN... methods.
 */
	public ExtendedBN(Model model) {
		id = 0;
		extendedBNEventGenerator = new ExtendedBNEventGenerator();
		name = new NameDescription("", "");
		extendedNodes = new ArrayList();
		this.model = model;
	}

/**
 * Creates a new ExtendedBN backed by an empty CoreBN
 */
	public static ExtendedBN createEmptyExtendedBN(Model model)
			throws ExtendedBNException {

		CoreBNNodeList nodeList = new CoreBNNodeList();
		CoreBN core = new CoreBN(nodeList);
		ExtendedBN ebn = createExtendedBNFromCoreBN(model, core);
		return ebn;
	}

/**
 * Creates a new ExtendedBN with the given core BN, creating an ExtendedNode
 * for every node of the CoreBN.
 */
	public static ExtendedBN createExtendedBNFromCoreBN(Model model,
			CoreBN connBN) throws ExtendedBNException {

		ExtendedBN ebn = new ExtendedBN(model);
		try {
			ebn.connBN = connBN;
			List nodeIds = connBN.getNodeIds();
			ebn.extendedNodes = new ArrayList(nodeIds.size());
			for (int i = 0; i < nodeIds.size(); i++) {
				String connNodeId = (String) nodeIds.get(i);
				String description = connBN.getNodeDescription(connNodeId);
				String type = connBN.getNodeType(connNodeId);
				// We use reflection to create an instance of an appropriately
				// typed ExtendedNode.
				StringBuffer extendedNodeType = new StringBuffer(
						"uk.co.weltevik.minerva.model.extendedbn.EN");
				// Insert the node type before the "EN" suffix ...
				int lastDot = extendedNodeType.lastIndexOf(".");
				// The core type is inserted before "EN". For example, type "Boolean" loads
				// uk.co.weltevik.minerva.model.extendedbn.BooleanEN, which must have a
				// (NameDescription, String, CoreBN) constructor.
				extendedNodeType.insert(lastDot + 1, type);
				Class nodeClass = Class.forName(extendedNodeType.toString());
				Class[] argClasses = { NameDescription.class, String.class,
						CoreBN.class };
				Constructor constructor = nodeClass.getConstructor(argClasses);
				Object[] args = { new NameDescription(description, ""),
						connNodeId, connBN };
				ExtendedNode exNode = (ExtendedNode) constructor
						.newInstance(args);
				ebn.addExtendedNode(exNode, true); // autoAssignID
			}
		} catch (Exception e) {
			throw new ExtendedBNException(e);
		}
		return ebn;
	}

/**
 * Creates an ExtendedBN backed by a new empty CoreBN
 */
	public static ExtendedBN createExtendedBN(Model model)
			throws ExtendedBNException {
		try {
			CoreBN newCore = new CoreBN(new CoreBNNodeList());
			ExtendedBN exBN = createExtendedBNFromCoreBN(model, newCore);
			return exBN;
		} catch (ExtendedBNException e) {
			throw e;
		}
	}

/**
 * Creates an ExtendedBN from the given net file, replacing the core node ids
 * at the head of the aesthetic properties with the matching ExtendedNodes.
 */
	public static ExtendedBN createExtendedBNFromNetFile(Model model,
			String netFile, List aestheticProperties) throws ExtendedBNException {
		try {
			// Construct the ExtendedBN from the CoreBN ...
			ExtendedBN ebn = null;
			ebn = ExtendedBN.createExtendedBNFromCoreBN(model, CoreBN
					.loadCoreBN(netFile, aestheticProperties));
			// Replace the IDs in the aestheticProperties with the matching
			// ExtendedNodes ...
			List coreIDs = (List) aestheticProperties.remove(0);
			List exNodes = new ArrayList();
			for (int i = 0; i < coreIDs.size(); i++) {
				String cid = (String) coreIDs.get(i);
				ExtendedNode exN = ebn.getExtendedNode(cid);
				exNodes.add(exN);

			}
			aestheticProperties.add(0, exNodes);
			// Finally set the file name ...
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
	 * Gets the current id for this extended bayesian network
	 * 
	 * @return id of the extended bayesian network
	 */
	@Override
	public int getId() {
		return id;
	}

	/**
	 * Sets the current id for this extended bayesian network
	 * 
	 * @param id
	 *            new id for the extended bayesian network
	 */
	public void setId(int id) {
		int oldId = this.id;
		this.id = id;
		extendedBNEventGenerator.fireExtendedBNIDChanged(this, oldId);
	}

	/**
	 * Gets the version of extended bayesian networks
	 * 
	 * @return version of extended bayesian networks
	 */
	@Override
	public double getVersion() {
		return version;
	}

	/**
	 * Sets the version for extended bayesian networks
	 * 
	 * @param version
	 *            version of extended bayesian network
	 */
	@Override
	public void setVersion(double version) {
		ExtendedBN.version = version;
	}

	/**
	 * Gets the extended nodes that make up this Bayesian Network
	 * 
	 * @return list of extended nodes in this bayesian network
	 */
	public List getExtendedNodes() {
		return extendedNodes;
	}

	/**
	 * Gets the extended node with a given name
	 * 
	 * @return the first extended node with the name, or null
	 */
	public ExtendedNode getExtendedNodeWithName(String name) {
		List nodes = new ArrayList();
		ExtendedNode node;

		for (int i = 0; i < extendedNodes.size(); i++) {
			node = (ExtendedNode) extendedNodes.get(i);

			if (node.getName().getShortDescription().equalsIgnoreCase(name)) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Gets the extended node with a unique identifier (its connected node id)
	 * 
	 * @return the extended node with the identifier, or null
	 */
	public ExtendedNode getExtendedNodeWithUniqueIdentifier(
			String uniqueIdentifier) {
		List nodes = new ArrayList();
		ExtendedNode node;

		for (int i = 0; i < extendedNodes.size(); i++) {
			node = (ExtendedNode) extendedNodes.get(i);

			if (node.getConnNodeId().equals(uniqueIdentifier)) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Gets the extended nodes with a given name
	 * 
	 * @return list of extended nodes with the name
	 */
	public List getExtendedNodes(String name) {
		List nodes = new ArrayList();
		ExtendedNode node;

		for (int i = 0; i < extendedNodes.size(); i++) {
			node = (ExtendedNode) extendedNodes.get(i);

			if (node.getName().getShortDescription().equalsIgnoreCase(name)) {
				nodes.add(node);
			}
		}
		return nodes;
	}

	/**
	 * Gets the extended node with a given id
	 * 
	 * @return the extended node with the id
	 */
	public ExtendedNode getExtendedNode(int id)
			throws ExtendedNodeNotFoundException {
		ExtendedNode node;
		for (int i = 0; i < extendedNodes.size(); i++) {
			node = (ExtendedNode) extendedNodes.get(i);

			if (node.getId() == id) {
				return node;
			}
		}
		throw new ExtendedNodeNotFoundException("Extended Node with id " + id
				+ " was not found in extendedNodeList.");

	}

	/**
	 * Get the Connected Bayesian network
	 * 
	 * @return connected Bayesian network
	 */
	public CoreBN getConnBN() {
		return connBN;
	}
	
	public void checkallnodesEvidents(Scenario theScenario)
	{
		ArrayList lst = (ArrayList)getExtendedNodes();
		for(int i=0;i<lst.size();i++)
		{
			ExtendedNode node = (ExtendedNode)lst.get(i);
			Observation observation = null;
			
			// A lookup failure counts as no observation.
			try{ observation = theScenario.getObservation(id,node.getId());}catch(Exception e){}
			if (observation != null) {
				try{node.getConnBn().getNodeWithAltId(node.getConnNodeId()).hasObs =true;} catch(Exception e){}
	           } 
		}
    }
	
	public void setConnID(String connID) {
		this.connID = connID;
	}

	/**
	 * Get the Connected ID
	 * 
	 * @return connected ID
	 */
	public String getConnID() {
		return connID;
	}
	
	public List getConnNodeIds(List nodes) {
		List connIds = new ArrayList();
		for (int i = 0; i < nodes.size(); i++) {
			ExtendedNode node = (ExtendedNode) nodes.get(i);
			connIds.add(node.getConnNodeId());
		}

		return connIds;
	}

	/**
	 * Sets the Conn. Bayesian Network
	 * 
	 * @param connBN
	 *            Conn. Bayesian Network
	 */
	public void setConnBN(CoreBN connBN) {
		this.connBN = connBN;

		for (int i = 0; i < extendedNodes.size(); i++) {
			ExtendedNode exNode = (ExtendedNode) extendedNodes.get(i);
			exNode.setConnBn(connBN);
		}
	}

	/**
	 * Gets the name for this Extended Bayesian network
	 * 
	 * @return This Extended Bayesian networks name
	 */
	@Override
	public NameDescription getName() {
		return name;
	}

	/**
	 * Sets the name for this Extended Bayesian network.
	 * 
	 * @param name
	 */
	@Override
	public void setName(NameDescription name) {
		this.name = name;
		extendedBNEventGenerator.fireExtendedBNNameDescriptionChanged(this);
	}

	/**
	 * Getter for type property.
	 * 
	 * @return type the type of BN
	 */
	public String getType() {
		return type;
	}

	/**
	 * Setter for type property.
	 * 
	 * @param type
	 *            the type of BN
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Utility flag for marking this BN during message passing
	 * 
	 * @return messagepassingMarkedFlag indicates network has been looked at
	 */
	public boolean isMessagepassingMarkedFlag() {
		return messagepassingMarkedFlag;
	}

	/**
	 * Utility flag for marking this BN during message passing
	 * 
	 * @param messagepassingMarkedFlag
	 *            indicates network has been looked at
	 */
	public void setMessagepassingMarkedFlag(boolean messagepassingMarkedFlag) {
		this.messagepassingMarkedFlag = messagepassingMarkedFlag;
	}

	/**
	 * Iterates through all ENs until it finds one that is dynamically
	 * discretisable
	 * 
	 * @return true if such a node exists
	 */
	public boolean hasDDNodes() {

		for (int i = 0; i < extendedNodes.size(); i++) {

			// consider if it is a continuous node first
			if (extendedNodes.get(i) instanceof ContinuousEN) {

				ContinuousEN exNode = (ContinuousEN) extendedNodes.get(i);
				// if it is then test whether it is dynamically
				// discretisable
				if (exNode.isDynamicallyDiscretisable()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Iterates through all ENs until it finds one that is ranked
	 * 
	 * @return true if such a node exists
	 */
	public boolean hasRankedNodes() {

		for (int i = 0; i < extendedNodes.size(); i++) {

			if (extendedNodes.get(i) instanceof RankedEN) {

				return true;
			}
		}

		return false;
	}

	/**
	 * Iterates through all ENs until it finds a continuous one whose function
	 * mode is 1 or 2
	 * 
	 * @return true if such a node exists
	 */
	public boolean hasStatisticalNodes() {

		for (int i = 0; i < extendedNodes.size(); i++) {

			// consider if it is a continuous node first
			if (extendedNodes.get(i) instanceof ContinuousEN) {

				ContinuousEN exNode = (ContinuousEN) extendedNodes.get(i);
				if (exNode.getFunctionMode() == 1
						|| exNode.getFunctionMode() == 2) {

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Takes off all evidence entered into the Bayesian network
	 */
	public void retractAllEvidence(boolean fireUpExtendedNodeEvent)
			throws ExtendedBNException, InconsistentEvidenceException {
		try {
			if (connBN == null)
				extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this,
						true); // compile
			connBN.retractAllEvidence();
			if (fireUpExtendedNodeEvent == false)
				return;
			for (int i = 0; i < extendedNodes.size(); i++) {
				ExtendedNode n = (ExtendedNode) extendedNodes.get(i);
				n.fireMarginalsChangedEvent();

			}

			extendedBNEventGenerator.fireExtendedBNAllEvidenceRetracted(this,
					propagationCallSigns);
		} catch (CoreBNException e) {
			throw new ExtendedBNException(e);
		} catch (CoreBNInconsistentEvidenceException e) {
			throw new InconsistentEvidenceException("Inconsistent evidence", e);
		}
	}
	
	
	/**
	 * Checks all expressions immediately before propagation.
	 * All errors are collected into expressionMessages and expressionStatus
	 * and hence normally do not stop the calculation.
	 */
	public void checkExpressions() throws ExtendedBNException, JepException {

		//comparative function CF
		final String CF = Comparative.displayName;		
		
		String[] message = {"empty","ok"};
		expressionStatus.clear();
		expressionMessages.clear();
		for (int i = 0; i < extendedNodes.size(); i++) {
			
			//get the extended node
			Set<String> parsedTokens = new TreeSet<String>();
			ExtendedNode node = (ExtendedNode) extendedNodes.get(i);
			// Decision nodes, whose function is Comparative(DecisionUniform()) in mode 1, are not
			// checked.
			if ((node.getFunctionMode()==1 && "Comparative(DecisionUniform())".equals(String.valueOf(node.getCurrentNodeFunction())))){
				//these are decision nodes for which no checking takes place
			}else{

				//check for invalid ID
				List parentNames = new ArrayList();
				List parents = getParentNodes(node);
				for (int j = 0; j < parents.size(); j++) {
					ExtendedNode parent = (ExtendedNode) parents.get(j);					
					String altId = parent.getConnNodeId();
					parentNames.add(altId);
					// Parent ids that match a reserved keyword are reported, because the parser
					// would read them as functions or constants.
					if (isReservedKeyword(altId)){
						message[0] = "Node `"+parent.getName().getShortDescription()+"` is using a reserved keyword `"+altId+"` as ID, please refer to the User Manual for the list of all reserved keywords.";
						message[1] = "notok";
						expressionMessages.add(message[0]);
						expressionStatus.add(message[1]);
						node.setNptReCalcRequired(true);
						}
				}						
					
				int expressionType = node.getFunctionMode();
				if (expressionType == 0 && node instanceof ContinuousEN && ((ContinuousEN) node).isDynamicallyDiscretisable()) {
					boolean DDnode = true;
			
					if (DDnode) {
						message[0] = "Node is a simulation node but does not have an expression "+node.getName();
						message[1] = "notok";
						expressionMessages.add(message[0]);
						expressionStatus.add(message[1]);
						node.setNptReCalcRequired(true);
					}
				}
				// collect the node functions
				List functions = new ArrayList();
				switch (expressionType) {						
						case 1: {
							ExtendedNodeFunction enf1 = node
									.getCurrentNodeFunction();

							functions.add(enf1);

							if (functions.isEmpty()) {
								message[0] = "Empty expression in node "+ node.getName();
								message[1] = "notok";
								expressionMessages.add(message[0]);
								expressionStatus.add(message[1]);
								
								node.setNptReCalcRequired(true);
							}
							break;
						}
						case 2: {
							

							List extendedNodeFunctions = node
									.getCurrentPartitionedModelNodeFunctions();

							List partitionModelNodes = new ArrayList();

							partitionModelNodes = node
									.getCurrentPartitionedParentModelNodes();

							int parentNodeCombinations = 1;

							for (int j = 0; j < partitionModelNodes.size(); j++) {
								ExtendedNode parentNode = (ExtendedNode) partitionModelNodes
										.get(j);

								List nodeStates = parentNode
										.getExtendedStates();

								// The partition count is the product of the partitioning parents'
								// state counts. For example, parents with 2, 3 and 4 states need
								// 24 expressions.
								parentNodeCombinations = nodeStates.size()
										* parentNodeCombinations;

							}

							if (partitionModelNodes.size() == 0) {
								message[0] = "Empty expression in node "+ node.getName();
								message[1] = "notok";
								expressionMessages.add(message[0]);
								expressionStatus.add(message[1]);
								
								node.setNptReCalcRequired(true);
							}

							// more partition combinations than expressions
							if (parentNodeCombinations > extendedNodeFunctions.size()) {
								message[0] = "Empty expression in node "+ node.getName();
								message[1] = "notok";
								expressionMessages.add(message[0]);
								expressionStatus.add(message[1]);
								
								node.setNptReCalcRequired(true);
							}

							for (int j = 0; j < extendedNodeFunctions.size(); j++) {
								ExtendedNodeFunction enf2 = (ExtendedNodeFunction) extendedNodeFunctions
										.get(j);

								functions.add(enf2);
							}

							if (functions.isEmpty()) {
								message[0] = "Empty expression in node "+ node.getName();
								message[1] = "notok";
								expressionMessages.add(message[0]);
								expressionStatus.add(message[1]);
								
								node.setNptReCalcRequired(true);
							}
							break;
						}			
				}

				List<ExtendedNode> parentsCopy = new ArrayList<>();
				// Every parent not used for partitioning must appear in some expression.
				// Comparative nodes and mode 0 nodes are exempt.
				if(expressionType != 0 && ! node.containsFunctionOfType(CF)){
					//parents not used for partitioning must be referred to in the expressions
					parentsCopy = new ArrayList(parents);
					parentsCopy.removeAll(node.getPartitionedExpressionModelNodes());
				}
				
				for (int k = 0; k < functions.size(); k++) {

					ExtendedNodeFunction enf = (ExtendedNodeFunction) functions
							.get(k);
					ExpressionParser parser = ExpressionParser.getNewInstance();
					

					// Each parent is declared with a placeholder value so that parsing and
					// evaluation work: the first state name for labelled parents, and 0.0 for the
					// others.
					parentNames.stream().forEach(connId -> {

						try {
							String parent_id = (String) connId;
							ExtendedNode parent_en = getExtendedNodeWithUniqueIdentifier(parent_id);
							if (parent_en instanceof LabelledEN) {
								String state = ((ExtendedState) ((LabelledEN) getExtendedNodeWithUniqueIdentifier(parent_id)).getExtendedStates().get(0)).getName()
										.getShortDescription();
								parser.addVariable(parent_id, state);
							} else {
								parser.addVariable(parent_id, 0.0);
							}

						} catch (JepException e1) { }
					});
					
					parser.addVariableVars(node.getExpressionVariables().getVariables());

					String nodeId = node.getConnNodeId();

					// iterate through parents checking that each one has
					// this node as a child in the CoreBN
					for (int j = 0; j < parents.size(); j++) {

						ExtendedNode parentNode = (ExtendedNode) parents.get(j);
						String altId = ((ExtendedNode) parents.get(j)).getConnNodeId();
						Boolean parentNodeFound = false;
						
						try {
							String[] childIdsForParent = parentNode.getConnBn()
									.getChildrenIds(altId);
	
							for (int l = 0; l < childIdsForParent.length; l++) {
								String id = childIdsForParent[l];
	
								if (id.equals(nodeId)) {
									parentNodeFound = true;
									break;
								}
							}
						}catch (Exception e) {}//a failure here is reported by the following check
						
							if(parentNodeFound==false){
								message[0] = "Node corrupted with one or more spurious parent nodes "+ node.getName() + ". \n\nPlease delete and recreate node.";
	
								message[1] = "notok";
								expressionMessages.add(message[0]);
								expressionStatus.add(message[1]);
								node.setNptReCalcRequired(true);								
							}															
					}
	
					if (!node.getPartitionedExpressions().isEmpty()
							|| node.getExpression() != null) {
						if(enf==null){
							// A null function ends the whole check, so the remaining nodes are not
							// examined.
							return;
						}
						String basicFunction = enf.getName();
						// Arrays.binarySearch only gives a correct answer if
						// getSupportedFunctionTypes() returns a sorted array. A negative result
						// means the function name is not supported for this node type.
						if (Arrays.binarySearch(node.getSupportedFunctionTypes(), basicFunction) < 0) {
							if(Environment.DEBUG){
								Environment.out().println("Allowed: "+ Arrays.toString(node.getSupportedFunctionTypes()));
								Environment.out().println("func to check:" + basicFunction);
							}
							
							message[0] = "Unsupported function '"+basicFunction+"'. To see the list of functions allowed for this node type, go to node properties and open Node Probability Table tab.";
							expressionMessages.add("Invalid expression(s) in node: "+node.getName().getShortDescription()+" ["+node.getConnNodeId()+"]: \n"+ message[0]);
							node.setNptReCalcRequired(true);
							message[1] = "notok";
							expressionStatus.add(message[1]);
						}
	
						// check individual expressions
							List params = enf.getParameters();
	
							
							if (params.isEmpty()) {
								message[0] = "Empty expression in node "+ node.getName();
	
								message[1] = "notok";
								expressionMessages.add(message[0]);
								expressionStatus.add(message[1]);
								node.setNptReCalcRequired(true);
							}
	
							for (int l = 0; l < params.size(); l++) {
								String expression = (String) params.get(l);
								
								if (expression.isEmpty()) {
									message[0] = "Empty expression in node "+ node.getName();
	
									message[1] = "notok";
									expressionMessages.add(message[0]);
									expressionStatus.add(message[1]);
									node.setNptReCalcRequired(true);
								}
	
								// The comparative rules below match on the expression's prefix.
								// Expressions shorter than 7 or 8 characters are compared whole.
								if (node.containsFunctionOfType(CF)){
									String firstSevenChtrs = null;
									String firstEightChtrs = null;
									if (expression.length() >= 7){
										firstSevenChtrs = expression.substring(0, 7);
									}else{
										firstSevenChtrs = expression;
									}
									if (expression.length() >= 8){
										firstEightChtrs = expression.substring(0, 8);
									}else{
										firstEightChtrs = expression;
									}


									// need to check for noisyor and noisyand
									// having relationships with non-boolean nodes
	
									switch (expressionType) {
									case 1:
										if (expression.length() > 5) {
											int numberNonBooleanParents = 0;
											if (firstSevenChtrs
													.equals("noisyor")
													|| firstEightChtrs
															.equals("noisyand")) {
	
												for (int j = 0; j < parents
														.size(); j++) {
													ExtendedNode parentNode = (ExtendedNode) parents
															.get(j);
	
													if (!(parentNode instanceof BooleanEN)) {
														numberNonBooleanParents++;
													}
												}
	
												if (numberNonBooleanParents > 0) {
													message[0] = "Illegal noisyOR or noisyAND comparative expression in node "	+ node.getName();
													message[1] = "notok";
													expressionMessages.add(message[0]);
													expressionStatus
															.add(message[1]);
													node.setNptReCalcRequired(true);	
												}
											}
										}
										// falls through to the partitioned check as well
	
									case 2:
	
										List partitionModelNodes = new ArrayList();
	
										partitionModelNodes = node
												.getCurrentPartitionedParentModelNodes();
	
										if (expression.length() > 5) {
											int numberNonBooleanParents = 0;
	
											// need to check for noisyor and noisyand
											// having relationships with non-boolean
											// nodes that are not partitioning nodes
											if (firstSevenChtrs.equals("noisyor")
													|| firstEightChtrs.equals("noisyand")) {
	
												for (int j = 0; j < parents.size(); j++) {
													ExtendedNode parentNode = (ExtendedNode) parents
															.get(j);
	
													boolean nodeIsPartitionNode = false;
	
													// is this a partition variable
													// - if so, no need for it to
													// be boolean
													for (int m = 0; m < partitionModelNodes
															.size(); m++) {
														if (partitionModelNodes
																.get(m) == parentNode) {
															nodeIsPartitionNode = true;
														}
													}
	
													if (!(parentNode instanceof BooleanEN)
															&& !nodeIsPartitionNode) {
														numberNonBooleanParents++;
													}
												}
	
												if (numberNonBooleanParents > 0) {
													message[0] = "Illegal noisyOR or noisyAND comparative expression in node "+ node.getName();
													message[1] = "notok";
													expressionMessages.add(message[0]);
													expressionStatus.add(message[1]);
													node.setNptReCalcRequired(true);	
												}
											}
										}
	
										break;
	
									}
	
									for (int g = 0; g < parents.size(); g++) {
									
										if (expression.equals(parentNames
												.get(g))) {
											message[0] = "Illegal comparative expression in node "	+ node.getName();
		
											message[1] = "notok";
											expressionMessages.add(message[0]);
											expressionStatus.add(message[1]);
											node.setNptReCalcRequired(true);
										}
									}
	
	
								}
								
								// no "if" expression is allowed unless the node uses the comparative function
								if(!node.containsFunctionOfType(CF))
								{
					                  // An expression starting with "if(" or "if " is only allowed
					                  // in comparative nodes.
					                  if (expression.length() > 2){
					                	  String firstThreeChtrs = expression.substring(0, 3);
					                	  if(firstThreeChtrs.equals("if(")||firstThreeChtrs.equals("if ")){
					    					message[0] = "Illegal comparative (if) expression in node " + node.getName() +"\n\nRecommend using partitioned NPT and creating labelled/boolean parents to replace comparative.";
					    					message[1] = "notok";
					    					expressionMessages.add(message[0]);
					    					expressionStatus.add(message[1]);
					    					node.setNptReCalcRequired(true);
					                	  }
					                  }	
								}


								if (node instanceof ContinuousEN && !(node instanceof RankedEN)
										&& expression.length() > 10 ) {
									String firstSixChtrs = expression
											.substring(0, 6);
									String firstFiveChtrs = expression
											.substring(0, 5);
									String firstTenChtrs = expression
											.substring(0, 10);
									if (firstSixChtrs.equals("wmean(")
											|| firstFiveChtrs.equals("wmax(")
											|| firstFiveChtrs.equals("wmin(")
											|| firstTenChtrs.equals("mixminmax(")) {
										message[0] = "Illegal ranked node operator in node "+ node.getName();

										message[1] = "notok";
										expressionMessages.add(message[0]);
										expressionStatus.add(message[1]);
										node.setNptReCalcRequired(true);
									}
								}
								try {

									Node parsedExpression = parser.parse(expression);
									parsedTokens.addAll(ExpressionParser.getAllParsedTokens(parsedExpression));

								} catch (Exception e) {
									if(Environment.DEBUG)
										e.printStackTrace(Environment.err());
									
									message[0] =e.getMessage();
									
									expressionMessages.add("Invalid expression in "+ node.getName().getShortDescription()
											+ " [" +node.getConnNodeId()
											+ "]: " + message[0].replace(". Use jep.setAllowUndeclared() to allow undeclared variables.", ""));
									
									node.setNptReCalcRequired(true);
									message[1] = "notok";
									expressionStatus.add(message[1]);
								}
						}
	
						String expression_to_parse = enf.toString();
						parser.addDistributionFunctions();
						parser.addArithmeticComparativeFunctions();
	
						// Spaces inside multi-word function names are removed from the expression
						// so the parser can recognise them.
						for(String fname: ExpressionParser.parsed_functions){
							if(fname.contains(" ")){
								expression_to_parse = expression_to_parse.replaceAll(fname, fname.replace(" ", ""));
							}
							
							
						}
						
						try {

							Node parsedExpression = parser.parse(expression_to_parse);

							if (parentsCopy.size() > 0) {
								parsedTokens.addAll(ExpressionParser.getAllParsedTokens(parsedExpression));
								// Parents mentioned anywhere in the parsed tokens are removed.
								// Whatever remains is reported as an unused parent.
								parentsCopy.removeIf(n -> {
									if (parsedTokens.contains(n.getConnNodeId())) {
										return true;
									} else {
										return false;
									}
								});
							}
							
							if(CF.equals(enf.getName())){ //if comparative function, check possible return values
								Object evaluation = parser.evaluate(parsedExpression);
								if(evaluation instanceof List){
									List evlist = (List)evaluation;
									boolean allow_double_resolution = false;
									// The function sits at the root of the parse tree, so its
									// command is on child 0.
									PostfixMathCommandI pmci = parsedExpression.jjtGetChild(0).getPFMC();
									if(pmci!=null)
										allow_double_resolution = pmci instanceof NoisyAnd || pmci instanceof NoisyOr;
									// Noisy gates may evaluate to one Double, and mfromn to one
									// Integer. Any other result must be a list of existing state
									// names of the node.
									if(allow_double_resolution && evlist.size()==1 && (evlist.get(0) instanceof Double)){
										//we allow double resolution for noisy gates
									}else if((pmci instanceof MFromN) && evlist.size()==1 && (evlist.get(0) instanceof Integer)){
										//we allow integer resolution for mfromn gate
									}
									
									else{
										List<String> evlist_strings = new ArrayList<>();
										List<String> node_states = new ArrayList<>();
										node.getExtendedStates().stream().forEach(s-> node_states.add(((ExtendedState)s).getName().getShortDescription()));
										evlist.stream().forEach(e1-> evlist_strings.add(e1+""));
										if(!node_states.containsAll(evlist_strings)){
											if(Environment.DEBUG){
												Environment.out().println("Expression: "+enf.toString());
												Environment.out().println("Evaluated as: "+evlist_strings);
												Environment.out().println(evlist_strings+" not contained in "+node_states);
											}
											throw new JepException("Expression may evaluate to `"+evlist_strings.get(0)+"`, which is not a state of this node");
										}
									}
								}

							}
						} catch (Exception e) {
							if(Environment.DEBUG)
								e.printStackTrace(Environment.err());
							message[0] =e.getMessage().replace(". Use jep.setAllowUndeclared() to allow undeclared variables.", "");
							expressionMessages.add("Invalid expression in risk object \""+getName().getShortDescription()+"\", node: "+node
									.getName().getShortDescription() + " [" +node.getConnNodeId()
									+ "]: " + message[0]);
							node.setNptReCalcRequired(true);
							message[1] = "notok";
							expressionStatus.add(message[1]);
						}					
					} else {
						message[0] = "Empty expression in node "+ node.getName();
						message[1] = "notok";
						expressionMessages.add(message[0]);
						expressionStatus.add(message[1]);
						node.setNptReCalcRequired(true);
						// Leaves the function loop for this node after reporting it as empty.
						break;
					}

				}
				
				if (!parentsCopy.isEmpty()) {
					StringBuffer error_message = new StringBuffer();
					error_message.append("The following parents are not used in NPT expression(s):");
					parentsCopy.stream().forEach(n-> error_message.append("\n").append(n.getName().getShortDescription() +  " [" +n.getConnNodeId()+"]"));
					error_message.append("\n");
					error_message.append("You should either remove them as parents (i.e. remove the link to "+node.getName().getShortDescription()+") or ensure they are used in the expression(s).");
					message[0] = error_message.toString();
					expressionMessages.add("Invalid expression(s) in node: "+node.getName().getShortDescription()+" ["+node.getConnNodeId()+"]: \n"+ message[0]);
					node.setNptReCalcRequired(true);
					message[1] = "notok";
					expressionStatus.add(message[1]);
				}
			}
		}

	}
	
	/**
	 * Propagates the network
	 * 
	 * @param fireUpExtendedNodeEvents
	 *            when true marginals changed events are fired for all nodes
	 * @param logging
	 *            when true the junction tree report is written to the output log
	 */
	public boolean propagate(boolean fireUpExtendedNodeEvents, boolean logging)
			throws ExtendedBNException, NPTGeneratorException {

		boolean expressionOK = true;

		// Only fires an event so that listeners can supply a CoreBN. Execution then continues and
		// uses connBN whether or not it was set.
		if (connBN == null)
			extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this, true); // compile

	    try {

			fireExtendedBNAboutToBePropagated(this);
			
			connBN.propagate();

		    // logDone is never reset in this class, so the junction tree report is written at most
		    // once per ExtendedBN instance.
		    if (logging && !logDone && (getExtendedNodes().size()!=0)) {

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
								+ this.getName() + "</h4><tr><td>");
				Model.outputLogStringBuffer.append("<br></br>");
				printJunctionTreeReport();
				Model.outputLogStringBuffer.append("Calculation end time: "
						+ new Date().toGMTString());
				Model.outputLogStringBuffer.append("<br></br>");
				
				if (logging) {
					try {
						OutputLogHTMLWriter.generateHtml(Model.outputLogStringBuffer);
					} catch (IOException e) {
					}
				}
			}

		} catch (CoreBNException e) {
			inconsistentEvidenceWarningGiven = true;
			inconsistentEvidenceWarningGivenCounter++;
			Model.inconsistentEvidencePropagated = true;
			String errorText = "Error calculating " + this.getName() + "\n" + e;
			// Even on a calculation error the method goes on to return expressionOK, which is
			// still true. Callers learn of the failure only through the fired event and the public
			// flags.
			this.rollBackCores();
			extendedBNEventGenerator.fireExtendedBNInconsistentEvidencePropagated(	this, errorText);		
			return expressionOK;
		} catch (CoreBNInconsistentEvidenceException e) {
			inconsistentEvidenceWarningGiven = true;
			inconsistentEvidenceWarningGivenCounter++;
			Model.inconsistentEvidencePropagated = true;
			String errorText = "Error calculating " + this.getName()
					+ " due to normalisation error\n";

			this.rollBackCores();
			InconsistentEvidenceException inconEv = new InconsistentEvidenceException(	errorText, e, this);
			extendedBNEventGenerator.fireExtendedBNInconsistentEvidencePropagated(this,inconEv.getInformationMessage());			
			return expressionOK;
		}

		if (fireUpExtendedNodeEvents == false) {
			return expressionOK;
		}

		for (int i = 0; i < extendedNodes.size(); i++) {
			ExtendedNode n = (ExtendedNode) extendedNodes.get(i);
			n.fireMarginalsChangedEvent();
		}

		extendedBNEventGenerator.fireExtendedBNPropagated(this,
				propagationCallSigns);
		return expressionOK;
	}

	public void printJunctionTreeReport() {
		try {
			if (connBN != null) {
				connBN.printJunctionTreeReport();
			}
		} catch (CoreBNException cbne) {
			cbne.printStackTrace(Environment.err());
		}
	}

/**
 * Only reports a missing CoreBN to the listeners
 */
	public void compile() throws ExtendedBNException,
			InconsistentEvidenceException {

		if (connBN == null)
			extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this, false); // compile
	}

/**
 *	Reinitialises the connected CoreBN, optionally firing the marginals
 *	changed events for all nodes
 */
	public void reinitialise(boolean fireUpExtendedNodeEvents) throws ExtendedBNException, InconsistentEvidenceException {
		try {
			if (connBN == null)
				extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this, true); // compile
			connBN.reinitialise();

			if (fireUpExtendedNodeEvents == false)
				return;
			for (int i = 0; i < extendedNodes.size(); i++) {
				ExtendedNode n = (ExtendedNode) extendedNodes.get(i);
				n.fireMarginalsChangedEvent();
			}

			extendedBNEventGenerator.fireExtendedBNAllEvidenceRetracted(this, propagationCallSigns);
		} catch (CoreBNException e) {
			throw new ExtendedBNException(e);
		} catch (CoreBNInconsistentEvidenceException e) {
			throw new InconsistentEvidenceException("Inconsistent evidence", e);
		}
	}

	/**
	 * Reverts to the lowest saved state index in any of the given ExtendedNode
	 * models, that is lower than the given index
	 * 
	 */
	public int revertToSavedPriors(int priorIndex) throws ExtendedBNException,
			InconsistentEvidenceException {
		return revertToSavedPriors(priorIndex, true);
	}

	private int revertToSavedPriors(int priorIndex, boolean fireReinitialisedEvent) throws ExtendedBNException, InconsistentEvidenceException {
		// Picks the smallest saved prior index over all nodes, ignoring nodes that report -1, then
		// caps it at priorIndex. For example, saved indices 4, 7 and -1 with priorIndex 5 give 4.
		// The same indices with priorIndex 2 give 2. With no saved indices and priorIndex 5, the
		// result is 5.
		int maxIndex = Integer.MAX_VALUE;
		for (int i = 0; i < extendedNodes.size(); i++) {
			ExtendedNode node = (ExtendedNode) extendedNodes.get(i);
			int myMaxIndex = node.getLastSavedPriorIndex();
			if (myMaxIndex != -1 && myMaxIndex < maxIndex)
				maxIndex = myMaxIndex;
		}
		// If the given index is less than any of the saved values, we must use
		// it
		if (priorIndex < maxIndex)
			maxIndex = priorIndex;
		for (int i = 0; i < extendedNodes.size(); i++) {
			ExtendedNode node = (ExtendedNode) extendedNodes.get(i);
			node.revert2savedPrior(maxIndex);
	    }
		// Calculate afterwards
		reinitialise(fireReinitialisedEvent); // will fire up ENs
		return maxIndex;
	}

	/**
	 * Restarts the saved prior tables; currently does nothing
	 */
	public void restartSavedPriors() throws ExtendedBNException {
	}

	
	/*
	 * Adds an extended node to the list of extendedNodes
	 * 
	 * @param extendedNode
	 *            Extended node to be added
	 */
	public void addExtendedNode(ExtendedNode extendedNode,
			boolean autoAssignId) {
		// This overload also registers this BN as a listener and fires the node-added event.
		if (autoAssignId == true)
			extendedNode.setId(getNextExtendedNodeId());
		extendedNodes.add(extendedNode);
		extendedNode.addExtendedNodeListener(this);
		extendedBNEventGenerator.fireExtendedNodeAdded(this, extendedNode);
	}

	/**
	 * Adds an extended node to the list of extendedNodes
	 * 
	 * @param extendedNode
	 *            Extended node to be added
	 */
	public void addExtendedNode(ExtendedNode extendedNode) {
		// Unlike the two-argument overload, this neither registers a listener nor fires a
		// node-added event.
		extendedNode.setId(getNextExtendedNodeId());
		extendedNodes.add(extendedNode);
	}

	/**
	 * Creates a new ExtendedNode of the given type, name, elements, and adds it
	 * to this ExtendedBN's list of ExtendedNodes ...
	 */
	public ExtendedNode createNewExtendedNode(String type, NameDescription name)
			throws ExtendedNodeCreationException {
		
		try {
			ExtendedNode enode = null;
			CoreBNNode cnode = connBN.createNewCoreBNNode(name
					.getShortDescription());

			String orriginalName = cnode.getAltId();
			// Ids are compared case-insensitively with every expression variable name. On a clash,
			// "_1", "_2" and so on are tried until a free name is also accepted by
			// updateNodeAltId.
			if(checkNameValidityAgainstVariables(orriginalName)==false){//the node id clashes with a variable name
				//we add '_xxx' until the id is unique
				boolean valid = false;
				int counter = 1;
				while(!valid){
					String newName = orriginalName+"_"+counter;
					if(checkNameValidityAgainstVariables(newName)==true)
					{
						valid = connBN.updateNodeAltId(orriginalName, newName);
					}
					counter++;					
				}
			}
			Class nodeClass = Class.forName(type);

			Class[] argClasses = { NameDescription.class, CoreBN.class };
			Constructor constructor = nodeClass.getConstructor(argClasses);

			Object[] args = new Object[] { name, connBN };
			enode = (ExtendedNode) constructor.newInstance(args);

			enode.setConnNodeId(cnode.getAltId());
			// The node must already hold connBN and its connected id before default states are
			// configured.
			enode.configureDefaultExtendedStates(); // Note that CoreBN has to
													// be set first

			this.addExtendedNode(enode, true);
			enode.setNptReCalcRequired(true);

			return enode;

		} catch (Exception e) {
			throw new ExtendedNodeCreationException(e);
		}
	}

	/**
	 * Creates a new LabelledEN with the given id & name
	 */
	public LabelledEN addLabelledNode(String id, String name)
			throws CoreBNNodeNotFoundException, ExtendedBNException {
		try {
			LabelledEN len = (LabelledEN) this.createNewExtendedNode(
					LabelledEN.class.getName(), new NameDescription(name, name));
			this.updateConnNodeId(len, id);
			return len;
		} catch (CoreBNNodeNotFoundException cbne) {
			throw new ExtendedBNException(cbne);
		}
	}

	/**
	 * Creates a new BooleanEN with the given id & name
	 */
	public BooleanEN addBooleanNode(String id, String name)
			throws CoreBNNodeNotFoundException, ExtendedBNException {
		try {
			BooleanEN ben = (BooleanEN) this.createNewExtendedNode(BooleanEN.class
					.getName(), new NameDescription(name, name));
			this.updateConnNodeId(ben, id);
			return ben;
		} catch (CoreBNNodeNotFoundException cbne) {
			throw new ExtendedBNException(cbne);
		}
	}

	/**
	 * Creates a new ContinuousIntervalEN with the given id & name
	 * 
	 * @param id
	 * @param name
	 * @return
	 * @throws CoreBNNodeNotFoundException
	 * @throws ExtendedBNException
	 */
	public ContinuousIntervalEN addContinuousIntervalNode(String id, String name)
			throws CoreBNNodeNotFoundException, ExtendedBNException {
		try {
			ContinuousIntervalEN cien = (ContinuousIntervalEN) this
					.createNewExtendedNode(ContinuousIntervalEN.class.getName(),
							new NameDescription(name, name));
			this.updateConnNodeId(cien, id);
			return cien;
		} catch (CoreBNNodeNotFoundException cbne) {
			throw new ExtendedBNException(cbne);
		}
	}

	/**
	 * Creates a new Continuous Simulation Node with the required id and name.
	 */
	public ContinuousIntervalEN addSimulationNode(String id, String name)
			throws CoreBNNodeNotFoundException, ExtendedBNException {

		try {
			ContinuousIntervalEN cien = (ContinuousIntervalEN) this
					.createNewExtendedNode(ContinuousIntervalEN.class.getName(),
							new NameDescription(name, name));

			this.updateConnNodeId(cien, id);
			cien.setSimulationNode(true);

			DataSet cids = new DataSet();

			cids.addIntervalDataPoint(
					Double.NEGATIVE_INFINITY,-1);
			cids.addIntervalDataPoint(-1, 1);
			cids.addIntervalDataPoint(1, Double.POSITIVE_INFINITY);
	
			List parameters = new ArrayList();
			parameters.add("0");
			parameters.add("100000");
	
			ExtendedNodeFunction enf = new ExtendedNodeFunction(Normal.displayName, parameters);
	
			cien.createExtendedStates(cids);
			cien.setExpression(enf);

			return cien;

		} catch (CoreBNNodeNotFoundException cbne) {
			throw new ExtendedBNException(cbne);
		}
	}

	/**
	 * Creates a new IntegerIntervalEN with the given id & name
	 * 
	 * @param id
	 * @param name
	 * @return
	 * @throws CoreBNNodeNotFoundException
	 * @throws ExtendedBNException
	 */
	public IntegerIntervalEN addIntegerIntervalNode(String id, String name)
			throws CoreBNNodeNotFoundException, ExtendedBNException {
		try {
			IntegerIntervalEN iien = (IntegerIntervalEN) this.createNewExtendedNode(
					IntegerIntervalEN.class.getName(), new NameDescription(name,
							name));
			this.updateConnNodeId(iien, id);
			return iien;
		} catch (CoreBNNodeNotFoundException cbne) {
			throw new ExtendedBNException(cbne);
		}
	}

	/**
	 * Creates a new DiscreteReal with the given id & name
	 * 
	 * @param id
	 * @param name
	 * @return
	 * @throws CoreBNNodeNotFoundException
	 * @throws ExtendedBNException
	 */
	public DiscreteRealEN addDiscreteRealNode(String id, String name)
			throws CoreBNNodeNotFoundException, ExtendedBNException {
		try {
			DiscreteRealEN dren = (DiscreteRealEN) this.createNewExtendedNode(
					DiscreteRealEN.class.getName(), new NameDescription(name,
							name));
			this.updateConnNodeId(dren, id);
			return dren;
		} catch (CoreBNNodeNotFoundException cbne) {
			throw new ExtendedBNException(cbne);
		}
	}

	/**
	 * Creates a new RankedEN with the given id & name
	 * 
	 * @param id
	 * @param name
	 * @return
	 * @throws CoreBNNodeNotFoundException
	 * @throws ExtendedBNException
	 */
	public RankedEN addRankedNode(String id, String name)
			throws CoreBNNodeNotFoundException, ExtendedBNException {
		try {
			RankedEN ren = (RankedEN) this.createNewExtendedNode(RankedEN.class
					.getName(), new NameDescription(name, name));
			this.updateConnNodeId(ren, id);
			return ren;
		} catch (CoreBNNodeNotFoundException cbne) {
			throw new ExtendedBNException(cbne);
		}
	}

	public void deleteExtendedNode(ExtendedNode enode) throws ExtendedBNException {
		this.removeExtendedNode(enode);
	}

	/**
	 * Removes an extended node from the list of extendedNodes
	 * 
	 * @param extendedNode
	 *            Extended node to be removed
	 */
	public void removeExtendedNode(ExtendedNode enode)
			throws ExtendedBNException {
		try {
			if (connBN == null)
				extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this,
						false); // compile

			List children = this.getChildNodes(enode);

			for (int i = 0; i < children.size(); i++) {

				ExtendedNode child = (ExtendedNode) children.get(i);

				List<ExtendedNode> parents = getParentNodes(child);
				parents.remove(enode);

				if (!parents.isEmpty() && child instanceof ContinuousEN)
				{
					// drop partitions on parents that are no longer present
					List<ExtendedNode> old_part_nodes = new ArrayList<>(child.getPartitionedExpressionModelNodes());
					old_part_nodes.removeAll(parents);
					if(!old_part_nodes.isEmpty()){
						// The partition count is the product of the state counts of the remaining
						// parents, skipping simulation nodes. For example, parents with 2 and 3
						// states give 6.
						int numOfPartitions = parents.stream().filter(p->!(p instanceof ContinuousEN) || !((ContinuousEN)p).isSimulationNode()).map(ExtendedNode::getExtendedStates).map(List::size).reduce(1, (a,b)->a*b);
						child.getPartitionedExpressionModelNodes().removeAll(old_part_nodes);
						List px = child.getPartitionedExpressions();
						px.subList(numOfPartitions, px.size()).clear();
					}
				}

				// need to explicitly call recalculate function
				child.setNptReCalcRequired(true);
			}

			CoreBNNode corenode = connBN.getNodeWithAltId(enode.connNodeId);

			connBN.removeNode(corenode);
			enode.removeExtendedNodeListener(this);
			extendedNodes.remove(enode);
			extendedBNEventGenerator.fireExtendedNodeRemoved(this, enode);
		} catch (CoreBNException cbne) {
			throw new ExtendedBNException(cbne);
		}
	}

	/**
	 * Removes a relationship between 2 ExtendedNodes (does not necessarily
	 * delete the ExtendedNodes)
	 */
	public void removeRelationship(ExtendedNode parentNode,
			ExtendedNode childNode) throws ExtendedBNException, JepException {
		removeRelationship(parentNode,childNode,false);
	}

	/**
	 * Removes a relationship between 2 ExtendedNodes (does not necessarily
	 * delete the ExtendedNodes)
	 */
	public void removeRelationship(ExtendedNode parentNode,
			ExtendedNode childNode, boolean checkExpressions) throws ExtendedBNException, JepException {
		try {
			List nodes = getExtendedNodes();

			// With no nodes in this BN, only the pending expression messages are shown and nothing
			// is unlinked. Message lists are cleared after each dialog.
			if (nodes.isEmpty()) {
				if (checkExpressions == true)
					checkExpressions();
				childNode.setNptReCalcRequired(true);
				
				for (int k = 0; k < expressionStatus.size(); k++) {
					String status = (String) expressionStatus.get(k);

					if (status.equals("notok")) {
						// warning message
						StringBuffer sb = new StringBuffer();

							String message = (String) expressionMessages
									.get(k);

							sb.append(message);

							JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();

							jOptionHandler
									.showMessageDialog(
											null,
											"Expression errors discovered in model: "
													+ this.getName() + "\n"+ sb.toString(),
											"Expression errors",
											0);

							expressionMessages.clear();
							expressionStatus.clear();
				
					}
				}
				
				return;
			}

			if (connBN == null)
				extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this,
						false); // compile
			parentNode.connBn.removeRelationship(parentNode
					.getConnNodeId(), childNode.getConnNodeId());

			if (checkExpressions == true)
				checkExpressions();

			List parentNames = new ArrayList();
			
			// collect the ids of the remaining parents
			List<ExtendedNode> parents = getParentNodes(childNode);
			for (int j = 0; j < parents.size(); j++) {
				String altId = ((ExtendedNode) parents.get(j)).getConnNodeId();
				parentNames.add(altId);
			}

			// Also need to check if partitioned node functions are affected
			
			if (!parents.isEmpty() && childNode instanceof ContinuousEN)
			{
				List<ExtendedNode> old_part_nodes = new ArrayList<>(childNode.getPartitionedExpressionModelNodes());
				old_part_nodes.removeAll(parents);
				if(!old_part_nodes.isEmpty()){
					//simulation nodes do not add partitions
					int numOfPartitions = parents.stream().filter(p->!(p instanceof ContinuousEN) || !((ContinuousEN)p).isSimulationNode()).map(ExtendedNode::getExtendedStates).map(List::size).reduce(1, (a,b)->a*b);
					childNode.getPartitionedExpressionModelNodes().removeAll(old_part_nodes);
					List px = childNode.getPartitionedExpressions();
					px.subList(numOfPartitions, px.size()).clear();
				}
			}

			// need to explicitly call recalculate function
			childNode.setNptReCalcRequired(true);

			extendedBNEventGenerator.fireExtendedEdgeRemoved(this, childNode);

		} catch (CoreBNNodeNotFoundException e) {
			throw new ExtendedBNException(e);

		} catch (CoreBNException e) {
			throw new ExtendedBNException(e);
		}
	}

	/**
	 * Sets the Extended nodes
	 * 
	 * @param extendedNodes
	 *            Extended nodes for this bayesian network
	 */
	public void setExtendedNodes(List extendedNodes, boolean autoAssignIds) {
		removeAllExtendedNodes();
		for (int i = 0; i < extendedNodes.size(); i++) {
			ExtendedNode an = (ExtendedNode) extendedNodes.get(i);
			this.addExtendedNode(an, autoAssignIds);
		}
	}

	/**
	 * Removes all extended nodes from the ExtendedBN
	 * 
	 */
	public void removeAllExtendedNodes() {
		for (int i = 0; i < extendedNodes.size(); i++) {
			ExtendedNode enode = (ExtendedNode) extendedNodes.get(i);
			enode.removeExtendedNodeListener(this);
		}
		// Replaces the list rather than clearing it, so callers still holding the old list keep
		// its contents.
		extendedNodes = new ArrayList();
	}

	/**
	 * Add an expression variable to the specified node
	 * 
	 * @param exn
	 * @param name
	 * @param defaultValue
	 * @return Variable the newly created Variable
	 */
	public Variable addExpressionVariable(ExtendedNode exn, String name,
			double defaultValue, boolean isEditable) throws ExtendedBNException {
		if (checkVariableNameValidityAgainstExtendedNodes(name)) {
			return exn.addExpressionVariable(name, defaultValue, isEditable);
		} else {
			throw new ExtendedBNException("A new constant with the name " + name
					+ " cannot be created\nas a node with this unique id "
					+ "already exists.");
		}
	}

	/**
	 * Remove an expression variable from the specified node
	 */
	public void removeExpressionVariable(ExtendedNode exn, Variable v)
			throws ExtendedBNException {
		exn.removeExpressionVariable(v);
	}

	/**
	 * Update the details of an existing expression Variable, e.g. after editing
	 */
	public void updateExpressionVariable(ExtendedNode exn, Variable v,
			String newName, double newDefaultValue) throws ExtendedBNException {
		if (checkVariableNameValidityAgainstExtendedNodes(newName)) {
			exn.updateExpressionVariable(v, newName, newDefaultValue);
		} else {
			throw new ExtendedBNException("The constant with name "
					+ v.getName() + " cannot be updated to have the \nname "
					+ newName + " as a node with this unique id "
					+ "already exists.");
		} 
	}

	/**
	 * Check whether a proposed variable for an ExtendedNode isn't already used
	 * as the id of any ExtendedNode in this ExtendedBN
	 */
	private boolean checkVariableNameValidityAgainstExtendedNodes(String name) {
		for (int i = 0; i < extendedNodes.size(); i++) {
			ExtendedNode exn = (ExtendedNode) extendedNodes.get(i);
			if (exn.getConnNodeId().equalsIgnoreCase(name))
				return false;
		}
		return true;
	}

	/**
	 * Check whether a proposed id for a CoreBNNode isn't already used by
	 * the variables of the attached ExtendedNodes
	 */
	private boolean checkNameValidityAgainstVariables(String name) {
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
	 * Returns true if this network has been compiled
	 * 
	 * @return true if this network has been compiled
	 */
	public boolean isCompiled() throws ExtendedBNException {
		if (connBN == null) {
			extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this, false); // compile
			return false;
		}
		return connBN.isCompiled();
	}

	public int getNumberOfCellsForNPT(ExtendedNode node)
			throws InconsistentEvidenceException, ExtendedBNException {
		// The cell count is the product of the parents' state counts times the node's own state
		// count. For example, parents with 2 and 3 states and a 4-state node give 24. A node with
		// no parents gives just its state count.
		int parentStateNumber = 1;
		List parents = getParentNodes(node);
		for (int i = 0; i < parents.size(); i++) {
			ExtendedNode extendedNode = (ExtendedNode) parents.get(i);
			parentStateNumber = parentStateNumber
					* extendedNode.getExtendedStates().size();
		}
		return parentStateNumber * (node.getExtendedStates().size());

	}

	/**
	 * Gets the ModificationLog
	 * 
	 * @return ModificationLog log of modifications to this network
	 */
	public ModificationLog getModificationLog() {
		if (modificationLog != null)
			modificationLog.setTitle(name.getShortDescription());
		return modificationLog;
	}

	/**
	 * Adds to the ModificationLog
	 * 
	 * @return the added log item
	 */
	public ModificationLog.ModificationLogItem addModificationLogItem(
			NameDescription description) {
		if (modificationLog == null)
			modificationLog = new ModificationLog();
		return modificationLog.addLog(description);
	}

	/**
	 * Resets the ModificationLog
	 */
	public void resetModificationLog() {
		modificationLog = null;
	}

	/**
	 * Gets the parent extended nodes for a given node.
	 * 
	 * @param enode
	 *            node for which parents are to be found
	 * @return List parent extended nodes for this node
	 */
	public List getParentNodes(ExtendedNode enode) throws ExtendedBNException {
		return this.getParentNodes(enode.getConnNodeId());
	}
	
	/**
	 * Returns how many of the parents are continuous or integer interval nodes,
	 * not counting ranked nodes
	 * @param enode
	 * @return
	 * @throws ExtendedBNException
	 */
	public int getConParentsNumber(ExtendedNode enode) throws ExtendedBNException{
		List pnodes = this.getParentNodes(enode.getConnNodeId());
		int count = 0; 
		for(int i=0;i<pnodes.size();i++)
		{
			ExtendedNode n = (ExtendedNode)pnodes.get(i);
			if(((n instanceof RankedEN)==false)&&((n instanceof ContinuousEN)||(n instanceof IntegerIntervalEN))) count++;		
			
		}
		return count;
		
	}

	/**
	 * Gets the parent extended nodes for a given node.
	 * 
	 * @param connNodeID
	 *            connected id of the node for which parents are to be found
	 * @return List parent extended nodes for this node
	 */
	public List getParentNodes(String connNodeID) throws ExtendedBNException {
		try {

			List parentNodes = new ArrayList();

			if (connBN == null)
				extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this,
						false); // compile

			String[] parentIds = connBN.getParentIds(connNodeID);
			for (int i = 0; i < parentIds.length; i++) {
				String id = parentIds[i];
				for (int j = 0; j < extendedNodes.size(); j++) {
					ExtendedNode temp = (ExtendedNode) extendedNodes.get(j);
					// Parents are matched to ExtendedNodes by connected id, ignoring case. Core
					// parents with no ExtendedNode are left out.
					if (temp.getConnNodeId().equalsIgnoreCase(id))
						parentNodes.add(temp);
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
			ebne.printStackTrace(Environment.err());
		}

		return connIds;
	}

	/**
	 * Gets the child extended nodes for a given node.
	 * 
	 * @param enode
	 *            node for which children are to be found
	 * @return List child extended nodes for this node
	 */
	public List getChildNodes(ExtendedNode enode) throws ExtendedBNException {
		try {

			List childNodes = new ArrayList();

			if (connBN == null)
				extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this,
						false); // compile

			String[] childIds = connBN.getChildrenIds(enode.getConnNodeId());
			for (int i = 0; i < childIds.length; i++) {
				String id = childIds[i];
				for (int j = 0; j < extendedNodes.size(); j++) {
					ExtendedNode temp = (ExtendedNode) extendedNodes.get(j);
					if (temp.getConnNodeId().equalsIgnoreCase(id))
						childNodes.add(temp);
				}
			}

			return childNodes;
		} catch (CoreBNException e) {
			throw new ExtendedBNException(e);
		}
	}

	/**
	 * Gets the next id that may be used for extended node
	 * 
	 * @return int next available id for extended node
	 */
	private int getNextExtendedNodeId() {
		return Identifier.getNextAvailableId(extendedNodes);
	}

	/**
	 * Returns the String name of the connected file, be it the core net file or
	 * XML file from which the CoreBN was loaded ...
	 * 
	 * @return
	 */
	public String getConnCoreFileName() {
		return connCoreFileName;
	}

	/**
	 * Sets the String name of the connected file, be it the core net file or
	 * XML file from which the CoreBN was loaded ...
	 * 
	 * @param s
	 *            - the name of the connected file, be it the core net file or
	 *            XML file from which the CoreBN was loaded ...
	 * 
	 */
	public void setConnCoreFileName(String s) {
		connCoreFileName = s;
	}

	/**
	 * Use the String[] call signs property to discriminate between events fired
	 * from ExtendedBN listeners, e.g. from propagation.
	 * 
	 */
	public String[] getPropagationCallSigns() {
		return propagationCallSigns;
	}

	/**
	 * Use the String[] call signs property to discriminate between events fired
	 * from ExtendedBN listeners, e.g. from propagation.
	 * 
	 */
	public void setPropagationCallSigns(String[] propagationCallSigns) {
		this.propagationCallSigns = propagationCallSigns;
	}

	/**
	 * Adds a listener to be informed when for example this BN is propagated
	 */
	public void addExtendedBNListener(ExtendedBNListener ebnl) {
		extendedBNEventGenerator.addExtendedBNListener(ebnl);
	}

	/**
	 * Removes a listener added by addExtendedBNListener
	 */
	public void removeExtendedBNListener(ExtendedBNListener ebnl) {
		extendedBNEventGenerator.removeExtendedBNListener(ebnl);
	}

	/**
	 * Called to allow release of memory by model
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
		inconsistentEvidenceWarningGiven = true;
		inconsistentEvidenceWarningGivenCounter++;
		String errorText = ene.getErrorText() + " for " + this.getName();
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

	/**
	 * Updates the expressions of the children of a node whose connected id changed
	 */
	@Override
	public void extendedNodeConnNodeIdChanged(ExtendedNodeEvent ene) {
		try {
			ExtendedNode enode = (ExtendedNode) ene.getSource();
			String oldConnNodeId = ene.getOldConnNodeId();
			String newConnNodeId = ene.getNewConnNodeId();
			List children = getChildNodes(enode);
			for (int i = 0; i < children.size(); i++) {
				ExtendedNode childNode = (ExtendedNode) children.get(i);
				childNode.updateFunctionsParentConnNodeId(oldConnNodeId, newConnNodeId);
			}
		} catch (Exception ee) {
			ee.printStackTrace(Environment.err());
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

	public void regenerateNPT(ExtendedNode enode) throws InconsistentEvidenceException, ExtendedBNException, MinervaRangeException, NPTGeneratorInsufficientStateRangeException, NPTGeneratorException {
		this.regenerateNPT(enode, false, false, false);
	}

	/**
	 * Regenerates the NPT of the given node from its expression(s), according
	 * to its function mode. Dynamically discretised nodes are not regenerated.
	 * 
	 * @param allowExtendedRange
	 * @param allowRestrictedRange 
	 * @param imitateNewEvidence 
	 */
	public void regenerateNPT(ExtendedNode node, boolean allowExtendedRange, boolean allowRestrictedRange, boolean imitateNewEvidence)
			throws ExtendedBNException, MinervaRangeException,
			InconsistentEvidenceException, NPTGeneratorInsufficientStateRangeException, NPTGeneratorException {

		boolean notDD = true;
		if(node instanceof ContinuousEN){
			if(((ContinuousEN)node).isDynamicallyDiscretisable()){
				notDD = false;
			}
		}
		
		int functionType = node.getFunctionMode();
		switch (functionType) {
			
			case 1: {
				ExtendedNodeFunction currentNodeFunction = node.getCurrentNodeFunction();

				if (currentNodeFunction != null) {

					// Only generate if fully specified
					if (currentNodeFunction.isFullySpecified() && notDD) {
						this.generateNPTForNodeFunction(node, currentNodeFunction, allowExtendedRange, allowRestrictedRange, imitateNewEvidence);
						this.restartSavedPriors();
					}
				}
				break;
			}
			case 2: {
				boolean done = false;
				if(notDD){
					done = generateNPTForModelNodeFunction(node, allowExtendedRange, allowRestrictedRange, imitateNewEvidence);
				} else {
					done = true;
				}
				if(done){
					// only do this if an NPT has been generated ...
					this.restartSavedPriors();
				}
				break;
			}
			
		}

	}

	private void generateNPTForNodeFunction(ExtendedNode node, ExtendedNodeFunction nodeFunction,
			boolean allowExtendedRange, boolean allowRestrictedRange, boolean imitateNewEvidence)
			throws ExtendedBNException, MinervaRangeException, InconsistentEvidenceException, NPTGeneratorInsufficientStateRangeException, NPTGeneratorException {
		NPTGenerator mfc;
		mfc = new NPTGenerator(this, node);
		List parentNodes = this.getParentNodes(node);
		List functionParams = nodeFunction.getParameters();

		int numberOfFunctions = mfc.howManyFunctionsDoINeed();
		Function[] functions = new Function[numberOfFunctions];
		for (int i = 0; i < numberOfFunctions; i++) {
			Function f = Function.createFunction(nodeFunction.getName(), node, parentNodes, functionParams);
			functions[i] = f;
		}

		mfc.setFunctions(functions);

		mfc.generateNPT(allowExtendedRange, allowRestrictedRange, imitateNewEvidence, false);

	}

	// For model nodes
	private boolean generateNPTForModelNodeFunction(ExtendedNode node,
			boolean allowExtendedRange, boolean allowRestrictedRange, boolean imitateNewEvidence) throws ExtendedBNException,
			MinervaRangeException,
			InconsistentEvidenceException,
			NPTGeneratorInsufficientStateRangeException,
			NPTGeneratorException {

		NPTGenerator mfc;
		mfc = new NPTGenerator(this, node);

		List modelParentNodes = node.getCurrentPartitionedParentModelNodes();

		List parentStateFunctions = node.getCurrentPartitionedModelNodeFunctions();

		// Work on clones of the functions
		List functions = new ArrayList();
		for (int i = 0; i < parentStateFunctions.size(); i++) {
			ExtendedNodeFunction enf = (ExtendedNodeFunction) parentStateFunctions.get(i);

			functions.add(enf.clone());
		}

		boolean result = true;
		try {
			result = mfc.createFunctionListForModelNodes(modelParentNodes, functions);
		} catch (NPTGeneratorException e) {
			if ( !mfc.isCanContinueFromError()){
				throw e;
			}else{//we might still be able to continue, so only log the error
				e.printStackTrace(Environment.err());
			}
		}
		// if result is false this function should be ignored
		if (result == false)
			return false;

		mfc.generateNPT(allowExtendedRange,	allowRestrictedRange, imitateNewEvidence, false);

		return true;

	}

	/**
	 * Return a list of extended nodes which are input nodes to this Bayesian
	 * Network
	 * 
	 */
	public List getInputNodes() {
		List inputNodes = new ArrayList();
		if (this.extendedNodes != null) {
			for (int i = 0; i < extendedNodes.size(); i++) {
				ExtendedNode enode = (ExtendedNode) extendedNodes.get(i);
				if(enode.isConnectableInputNode())
				  inputNodes.add(enode);
			}
		}
		return inputNodes;
	}
	
	/**
	 * Return a list of extended nodes which are output nodes from this Bayesian
	 * Network
	 * 
	 */
	public List getOutputNodes() {
		List outputNodes = new ArrayList();
		if (this.extendedNodes != null) {
			for (int i = 0; i < extendedNodes.size(); i++) {
				ExtendedNode enode = (ExtendedNode) extendedNodes.get(i);
					if(enode.isConnectableOutputNode())
						outputNodes.add(enode);				
			}
		}
		return outputNodes;
	}

	/**
	 * Pastes the given nodes and connections into this ExtendedBN
	 * 
	 * @param exNodes
	 * @param connections
	 * @param type
	 * @param copiedFromBN
	 * @param clonedNodes
	 */
	public void paste(List exNodes, List connections, ExtendedBN copiedFromBN,	String type, Map clonedNodes) throws ExtendedBNException{
		
		try{
			
		pasteErrorCritical = false;
		pasteErrorLog = new ArrayList();
		
		if (exNodes.size() > 0) {		

	        try{
	        	
	        //Calculate the length of the task 
			List attributes = new ArrayList();
			attributes.add(exNodes);
			attributes.add(connections);
			attributes.add(type);
			attributes.add(copiedFromBN);	
			this.calculateLengthOfProgressableTask(PROGRESSABLE_PASTE,attributes);
	
			Object[] items = GenericHelper.convertListToArray(exNodes);
	
			int[] indices = new int[items.length];
	
			for (int i = 0; i < exNodes.size(); i++) {
				ExtendedNode currentEXN = (ExtendedNode)exNodes.get(i);
				// Records each pasted node's core node id in the source BN. quicksort sorts these
				// ids and keeps the items array in step with them, so nodes are pasted in core-id
				// order.
				indices[i] = (copiedFromBN.getConnBN().getNodeWithAltId(currentEXN.getConnNodeId())).getNodeID();
			}
	
			// order the nodes by their core node ids
			GenericHelper.quicksort(indices, items, 0, (items.length - 1));
	
			exNodes = GenericHelper.convertArrayToList(items);
	        }catch(Exception e){
	        	pasteErrorLog.add(new StringBuffer("An unknown error has occured during pre-processing for the Paste operation.")
									.append(" This may have an effect on the NPT's of the pasted nodes and they should therefore be checked thoroughly.").toString());
	    		e.printStackTrace(Environment.err());
	    	}
	
			updateCurrentProgress(exNodes.size());
			
			if (type.equalsIgnoreCase("cut")) {
				// Move the nodes to this BN, if it is not a paste to
				// same network
				if (this != copiedFromBN) {
					updateExtendedNodesDuringPasteFollowingCut(exNodes,copiedFromBN, connections);
				}
			} else {// Clone nodes and add to this BN
	
				createClonedNodes(exNodes, copiedFromBN, clonedNodes);
				
				//record the original parent ordering so it is preserved when links are recreated
				TreeMap<ExtendedNode,List<ExtendedNode>> original_parent_ordering = new TreeMap<>();
				for (int i = 0; i < connections.size(); i++) {
					ExtendedNode[][] conn = (ExtendedNode[][]) connections.get(i);					
					ExtendedNode oldend = conn[0][1];
					if(!original_parent_ordering.containsKey(oldend)){
						List<ExtendedNode> old_parents = new ArrayList<>(copiedFromBN.getParentNodes(oldend));
						original_parent_ordering.put(oldend,old_parents);
					}
				}	
						
				for (ExtendedNode oldend : original_parent_ordering.keySet()) {
					
						ExtendedNode newend = (ExtendedNode)clonedNodes.get(oldend);	
						List<ExtendedNode> oldend_parents = original_parent_ordering.get(oldend);
						for(ExtendedNode oldstart: oldend_parents){
								ExtendedNode newstart = (ExtendedNode)clonedNodes.get(oldstart);
								
								// A parent that was not copied is linked from its original node.
								// The contains check below ignores that link unless the original
								// is also in this BN.
								if(newstart == null){
									//the parent was not copied, link from the original node
									newstart = oldstart;
								}
										
								String start = newstart.getName().getShortDescription();
								String end = newend.getName().getShortDescription();
								try{
									if(extendedNodes.contains(newstart) && extendedNodes.contains(newend)){
										newstart.addChild(newend);
									}else{
										Environment.out().println("Trying to make invalid connection between "+ start +" and " + end +". Connection Ignored.");
									}
									updateCurrentProgress(PROGRESS_SINGLE_UNIT);
										
								}catch(Exception e){
									if(Environment.DEBUG)
										e.printStackTrace(Environment.err());
									pasteErrorLog.add(new StringBuffer("Error creating link between ").append(start).append(" and ").append(end).append(".").toString());
								}					
							}
						}
	
				// NPTs and expressions are copied only after all links exist, because the copied
				// tables and partitions depend on the clone's parents.
				this.cloneNodeNPTs(clonedNodes, copiedFromBN);
	
				this.cloneNodeFunctions(clonedNodes, copiedFromBN);
			}
		}
		}catch(Exception e){
				pasteErrorLog.add(new StringBuffer("An unknown error has occured during the Paste operation.")
								.append(" Please check the pasted nodes to make sure the operation has completed sucessfully.").toString());
				e.printStackTrace(Environment.err());
		}
			
		progressableTaskDone = true;
		
		// Errors are collected rather than thrown where they happen, so one failing node does not
		// stop the rest. A single exception is thrown at the end if anything was logged.
		if (pasteErrorLog.size() > 0) {
			throw new ExtendedBNException("An Error has occured during the Paste operation.\nPlease see the Paste error log for further details."); 
		}
	}
	

	public void updateExtendedNodesDuringPasteFollowingCut(List exNodes,ExtendedBN copiedFromBN, List connections) throws ExtendedBNException {
		
		try{
				
				if ( copiedFromBN != null ) {
					
					
					CoreBN sourceCoreBN = copiedFromBN.getConnBN();
	
					if (sourceCoreBN == null) extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this, false);
	
					Map altIDInfo = new HashMap();
					Map originalNodeIdInfo = new HashMap();
	
					for (int i = 0; i < exNodes.size(); i++) {
						String nodeName = "";
						try{
						ExtendedNode exn = (ExtendedNode) exNodes.get(i);
						nodeName = exn.getName().getShortDescription();
						originalNodeIdInfo.put(exn, new Integer(exn.getId()));
						List children = copiedFromBN.getChildNodes(exn);
	
						for (int j = 0; j < children.size(); j++) {
							
							String childName = "";
							
							try{
								
							ExtendedNode child = (ExtendedNode) children.get(j);
							childName = child.getName().getShortDescription();
	
							// A child left behind in the source loses its parent, so its
							// expression is reset to Uniform in both the current and default
							// function.
							if (!exNodes.contains(child) ) {
									copiedFromBN.getParentNodes(child).remove(exn);
									child.setFunctionMode(1);
									child.setCurrentNodeFunction(new ExtendedNodeFunction(Uniform.displayName,new ArrayList(),1));
									child.setDefaultNodeFunction(new ExtendedNodeFunction(Uniform.displayName,new ArrayList(),0));
							}
							
							} catch(Exception e){
								pasteErrorLog.add(new StringBuffer("Error setting uniform expression on child node ").append(childName).append(" in the source Risk Object.").toString());
								e.printStackTrace(Environment.err());							
							}
						}
	
						this.updateCurrentProgress(PROGRESS_SINGLE_UNIT);
						
						CoreBNNode cnode = sourceCoreBN.getNodeWithAltId(exn.connNodeId); 
	
						// Create a new Node on the current CoreBN ...
						String oldAltID = exn.getConnNodeId();
						cnode = connBN.createNewCoreBNNode(exn.getName().getShortDescription());
						String id = connBN.getValidAltIdName(exn.getConnNodeId(), exn.getExpressionVariables().getAllVariableNames());
	
						connBN.updateNodeAltId(cnode.getAltId(), id);
						exn.setConnNodeId(cnode.getAltId());
						exn.setConnBn(connBN);					
						
						String newAlt = exn.getConnNodeId();
						// Assumes the new alt id starts with the old one, with the validation
						// suffix appended. For example, old "A" and new "A_1" give extra "_1",
						// which is then also appended to the node's short name.
						String extra = newAlt.substring(oldAltID.length(),newAlt.length());
						if(extra !=null &&!extra.equals("")){
							String shortND = exn.getName().getShortDescription()+ extra;
							exn.setName(new NameDescription(shortND, exn.getName().getLongDescription()));
						}
						
						this.addExtendedNode(exn, true);
	
						altIDInfo.put(oldAltID, exn.getConnNodeId());
	
						connBN.initialiseStates(cnode, exn.getExtendedStateShortNames());
	
						this.updateCurrentProgress(PROGRESS_SINGLE_UNIT);
						}catch(Exception e){
							pasteErrorLog.add(new StringBuffer("Error creating Core Node for ").append(nodeName).append(".").toString());							
							e.printStackTrace(Environment.err());
						}
					}
	
					for (int i = 0; i < connections.size(); i++) {
						String startName = "";	
						String endName ="";
						try {
							ExtendedNode[][] conn = (ExtendedNode[][]) connections
									.get(i);
							ExtendedNode start = (ExtendedNode) conn[0][0];
							ExtendedNode end = (ExtendedNode) conn[0][1];
	
							startName = start.getName().getShortDescription();
							endName = end.getName().getShortDescription();
	
							// Only links whose both ends now belong to this BN are recreated.
							// Links to nodes left in the source are dropped.
							if (extendedNodes.contains(start) && extendedNodes.contains(end)) {	
							  connBN.createNodeRelationship(start.connNodeId,end.connNodeId, true);
							}
							this.updateCurrentProgress(PROGRESS_SINGLE_UNIT);
						} catch (Exception e) {
							pasteErrorLog.add(new StringBuffer("Error creating Core link between ").append(startName).append(" and ").append(endName).append(".").toString());
							e.printStackTrace(Environment.err());						
						}					
					}
					
					Set s = altIDInfo.keySet();
					Iterator j = s.iterator();
					while (j.hasNext()) {
						String oldAltID = "";
						String newAltID = "";
						
						try{
						
						oldAltID = (String) j.next();
						newAltID = (String) altIDInfo.get(oldAltID);
	
						CoreBNNode oldCN = (CoreBNNode) sourceCoreBN.getNodeWithAltId(oldAltID);
						CoreBNNode newCN = (CoreBNNode) this.getConnBN().getNodeWithAltId(newAltID);
						newCN.replicateNPTData(oldCN);
	
						this.updateCurrentProgress(PROGRESS_SINGLE_UNIT);
						
						}catch(Exception e){
							pasteErrorLog.add(new StringBuffer("Error copying NPT data for Core Node ").append(newAltID).append(".").toString());							
							e.printStackTrace(Environment.err());
						}
					}
	
					// Expressions are rewritten only after every old-to-new alt id pair is known,
					// so references between the pasted nodes are renamed together.
					updateNodeFunctions(exNodes,copiedFromBN,altIDInfo);
	
					// Source nodes are removed last, after NPT data has been replicated from them
					// in the loop above.
					Set set = altIDInfo.keySet();
					Iterator j1 = set.iterator();
					while (j1.hasNext()) {
						String oldAltID = "";
						String newAltID = "";
						
						try{
						
						oldAltID = (String) j1.next();
						newAltID = (String) altIDInfo.get(oldAltID);
	
						CoreBNNode oldCN = sourceCoreBN.getNodeWithAltId(oldAltID);
						ExtendedNode toRemove = getExtendedNode(newAltID);
						int toRemoveSourceID = ((Integer)originalNodeIdInfo.get(toRemove)).intValue();
						// Same prefix rule as above: the text after the old id, for example "_2",
						// is passed on as the name counter.
						String nameCounter = newAltID.substring(oldAltID.length(),newAltID.length());
						
						extendedBNEventGenerator.fireExtendedNodeAboutToBeCut(this,copiedFromBN,toRemove.getId(),toRemoveSourceID,nameCounter);
						sourceCoreBN.removeNode(oldCN);
						toRemove.removeExtendedNodeListener(copiedFromBN);
	
						// fire the removal in the source BN with the node's original id
						copiedFromBN.extendedNodes.remove(toRemove);
						// The node's id is temporarily set back to its id in the source BN, so the
						// source's removal listeners see the id they knew. The new id is restored
						// right after.
						int originalNodeId = (Integer) originalNodeIdInfo.get(toRemove);
						int newlySetNodeId = toRemove.getId();
						toRemove.setId(originalNodeId);
						copiedFromBN.extendedNodeRemoved(toRemove);
						toRemove.setId(newlySetNodeId);
	
						this.updateCurrentProgress(PROGRESS_SINGLE_UNIT);
						
						}catch(Exception e){
							pasteErrorLog.add(new StringBuffer("Error removing source Node data for ").append(oldAltID).append(".").toString());
							
							e.printStackTrace(Environment.err());
						}
					}
	
				}
		}catch(Exception e){
		
			pasteErrorLog.add(new StringBuffer("An unknown error has occured during the Paste operation.")
								.append(" Please check the pasted nodes to make sure the operation has completed sucessfully.").toString());
			e.printStackTrace(Environment.err());
			
		}
	}
	
	/**
	 * Updates node functions following a paste.
	 * @param exNodes
	 * @param oldToNewAltIDs
	 */
	private void updateNodeFunctions(List exNodes, ExtendedBN fromBN, Map oldToNewAltIDs){
		
		if (exNodes != null) {
			for (int i = 0; i < exNodes.size(); i++) {
				
				String nodeName = "";
				try{
				
				ExtendedNode exn = (ExtendedNode) exNodes.get(i);
				nodeName = exn.getName().getShortDescription();
				
				if (exn.getCurrentNodeFunction() != null) {
					List paramList = exn.getCurrentNodeFunction().getParametersWithFormatting();
					updateParameterList(oldToNewAltIDs,paramList);
				}// end if
	
				
				if (exn.getDefaultNodeFunction() != null) {
					List paramList = exn.getDefaultNodeFunction().getParametersWithFormatting();
					updateParameterList(oldToNewAltIDs,paramList);
				}// end if
				
				if (exn.getCurrentPartitionedParentModelNodes() != null) {
					List currentParentsToRemove = new ArrayList();
					for (int j = 0; j < exn.getCurrentPartitionedParentModelNodes().size();	j++) {
						ExtendedNode par = (ExtendedNode) exn.getCurrentPartitionedParentModelNodes().get(j);
						if(!extendedNodes.contains(par))
							currentParentsToRemove.add(par);
					}
					
					for(int k=0;k<currentParentsToRemove.size();k++){
						exn.getCurrentPartitionedParentModelNodes().remove(currentParentsToRemove.get(k));
					}
				}// end if
	
				if (exn.getDefaultPartitionedParentModelNodes() != null) {
					List defaultParentsToRemove = new ArrayList();
					for (int j = 0; j < exn.getDefaultPartitionedParentModelNodes().size();	j++) {
						ExtendedNode par = (ExtendedNode) exn.getDefaultPartitionedParentModelNodes().get(j);
						if(!extendedNodes.contains(par))
							defaultParentsToRemove.add(par);
					}
					
					for(int k=0;k<defaultParentsToRemove.size();k++){
						exn.getDefaultPartitionedParentModelNodes().remove(defaultParentsToRemove.get(k));
					}
				}// end if
	
				if (exn.getCurrentPartitionedModelNodeFunctions() != null) {
					Iterator k = exn.getCurrentPartitionedModelNodeFunctions().iterator();
					while(k.hasNext()){
						ExtendedNodeFunction curEXNFun = (ExtendedNodeFunction) k.next();
						updateParameterList(oldToNewAltIDs,curEXNFun.getParametersWithFormatting());
					}		
				}// end if
	
				if (exn.getDefaultPartitionedModelNodeFunctions() != null) {						
					Iterator k = exn.getDefaultPartitionedModelNodeFunctions().iterator();
					while(k.hasNext()){
						ExtendedNodeFunction curEXNFun = (ExtendedNodeFunction) k.next();
						updateParameterList(oldToNewAltIDs,curEXNFun.getParametersWithFormatting());
				}		
				}// end if
				
				if (exn.getFunctionMode() == 1
						|| exn.getFunctionMode() == 2) {
					updateCurrentProgress(PROGRESS_CUT_UPDATE_EXPRESSION);
				}
				
				}catch(Exception e){
					pasteErrorLog.add(new StringBuffer("An unknown error has occured while updating the expression on the pasted node ")
									.append(nodeName).append(". The operation may have been sucessful but you")
									.append("are advised to check the expression on the node in question.").toString());					
					e.printStackTrace(Environment.err());
				}
			}
		}		
	}

	/**
	 * @param exn
	 * @param fromBN
	 * @param allNodes
	 * @return boolean - true if all parents are present
	 */
	public boolean allParentsPresent(ExtendedNode exn, ExtendedBN fromBN, Collection allNodes){
		try{
			List parents = fromBN.getParentNodes(exn);
			for(int i=0;i<parents.size(); i++){
				ExtendedNode parent = (ExtendedNode)parents.get(i);
				if(!allNodes.contains(parent))
					if(!this.extendedNodes.contains(parent))
						return false;
			}

		}catch(ExtendedBNException e){
			e.printStackTrace(Environment.err());
			return false;}
		return true;
	}
	
	/**
	 * @param altId
	 * @param fromBN
	 * @param allNodes
	 * @return boolean - true if all parents are present
	 */
	public boolean allParentsPresent(String altId, ExtendedBN fromBN, Collection allNodes){
		try{
			List parents = fromBN.getParentNodes(altId);
			for(int i=0;i<parents.size(); i++){
				ExtendedNode parent = (ExtendedNode)parents.get(i);
				if(!allNodes.contains(parent))
					if(!this.extendedNodes.contains(parent))
						return false;
			}

		}catch(ExtendedBNException e){ 
			e.printStackTrace(Environment.err());
			return false;}
		return true;
	}
	
	/**
	 * Copies the expressions of the original nodes onto their clones
	 * @param oldToNewNodes
	 * @param fromBN
	 * @throws ExtendedBNException
	 */
	public void cloneNodeFunctions(Map oldToNewNodes,ExtendedBN fromBN)
															throws ExtendedBNException {
		
		try{
			Set s = oldToNewNodes.keySet();
	
			Iterator j = s.iterator();
			while (j.hasNext()) {
				String nodeName = "";
				
				try{
					ExtendedNode oldexn = (ExtendedNode) j.next();
					boolean allParentsBeingCopied = this.allParentsPresent(oldexn,fromBN,s);
					ExtendedNode newexn = (ExtendedNode) oldToNewNodes.get(oldexn);
					nodeName = newexn.getName().getShortDescription();
					if(oldexn.isConnectableInputNode()){
						newexn.setFunctionMode(1);
						newexn.setNptReCalcRequired(true);
					}
					newexn.setFunctionMode(oldexn.getFunctionMode());
					newexn.setNptReCalcRequired(oldexn.isNptReCalcRequired());
					if (!allParentsBeingCopied) {
						if (newexn.getFunctionMode() == 1
								|| newexn.getFunctionMode() == 2)
							newexn.setNptReCalcRequired(true);
					}
	
					if (allParentsBeingCopied == true && oldexn.getCurrentNodeFunction() != null) {
						newexn.setCurrentNodeFunction((ExtendedNodeFunction) oldexn.getCurrentNodeFunction().clone());
						updateParameterList(oldToNewNodes,newexn.getCurrentNodeFunction().getParametersWithFormatting());
					}
	
					if (allParentsBeingCopied == true && oldexn.getDefaultNodeFunction() != null) {
						newexn.setDefaultNodeFunction((ExtendedNodeFunction) oldexn.getDefaultNodeFunction().clone());
						updateParameterList(oldToNewNodes,newexn.getDefaultNodeFunction().getParametersWithFormatting());
					}
					
					if (oldexn.getCurrentPartitionedParentModelNodes() != null) {
						for (int i = 0; i < oldexn.getCurrentPartitionedParentModelNodes().size(); i++) {
							ExtendedNode oldParModNode = (ExtendedNode) oldexn.getCurrentPartitionedParentModelNodes().get(i);
							
							if (this.getParentNodes(newexn).contains(
									oldParModNode)) {
								newexn.getCurrentPartitionedParentModelNodes().add(oldParModNode);
							} else if (s.contains(oldParModNode)) {
								newexn.getCurrentPartitionedParentModelNodes().add((ExtendedNode) oldToNewNodes.get(oldParModNode));
							}
						}
					}
	
					if (oldexn.getDefaultPartitionedParentModelNodes() != null) {
						for (int i = 0; i < oldexn.getDefaultPartitionedParentModelNodes().size(); i++) {
							ExtendedNode oldParModNode = (ExtendedNode) oldexn.getDefaultPartitionedParentModelNodes().get(i);
	
							if (this.getParentNodes(newexn).contains(oldParModNode)) {
								newexn.getDefaultPartitionedParentModelNodes().add(oldParModNode);
							} else if (s.contains(oldParModNode)) {
								newexn.getDefaultPartitionedParentModelNodes().add((ExtendedNode) oldToNewNodes.get(oldParModNode));
							}
						}
					}
					if (allParentsBeingCopied &&oldexn.getCurrentPartitionedModelNodeFunctions() != null) {
						Iterator k = oldexn.getCurrentPartitionedModelNodeFunctions().iterator();
						while(k.hasNext()){
							ExtendedNodeFunction curEXNFun = (ExtendedNodeFunction) k.next();
							ExtendedNodeFunction curEXNFunClone = (ExtendedNodeFunction)curEXNFun.clone(); 
							newexn.getCurrentPartitionedModelNodeFunctions().add(curEXNFunClone);
							updateParameterList(oldToNewNodes,curEXNFunClone.getParametersWithFormatting());
						}		
					}
	
					if (allParentsBeingCopied && oldexn.getDefaultPartitionedModelNodeFunctions() != null) {
						boolean addToReGen = false;
						Iterator k = oldexn.getDefaultPartitionedModelNodeFunctions().iterator();
						while(k.hasNext()){
							ExtendedNodeFunction curEXNFun = (ExtendedNodeFunction) k.next();
							ExtendedNodeFunction curEXNFunClone = (ExtendedNodeFunction) curEXNFun.clone();
							newexn.getDefaultPartitionedModelNodeFunctions().add(curEXNFunClone);
							
							updateParameterList(oldToNewNodes,curEXNFunClone.getParametersWithFormatting());
						}		
					}
	
					if (newexn.getFunctionMode() == 1 || newexn.getFunctionMode() == 2) {
						updateCurrentProgress(PROGRESS_COPY_EXPRESSION);
					}
				}catch(Exception e){
					pasteErrorLog.add(new StringBuffer("An error occured while copying the expression(s) on Node ").append(nodeName).append(".").toString());					
					e.printStackTrace(Environment.err());
				}
			}
		}catch(Exception e){
			pasteErrorLog.add(new StringBuffer("An unknown error has occured while the Pasted Nodes expressions were being copied.")
								.append(" Please check the pasted nodes to make sure the operation has completed sucessfully.").toString());					
			e.printStackTrace(Environment.err());
		}
	}


	public void cloneNodeNPTs(Map oldToNewNodes,ExtendedBN fromBN) throws ExtendedBNException {
		
		String connNodeID = "";
		try{				
			Set s = oldToNewNodes.keySet();
	
			// Within the same BN, the clones take over the core node ids of their originals before
			// the NPT data is replicated.
			if (this == fromBN) {
				
				int[] indices = new int[s.size()];
				CoreBNNode[] coreNodes = new CoreBNNode[s.size()];
	
				int counter = 0;
				Iterator j = s.iterator();
				while (j.hasNext()) {
					ExtendedNode oldexn = (ExtendedNode) j.next();
					ExtendedNode newexn = (ExtendedNode) oldToNewNodes.get(oldexn);
					connNodeID = newexn.getConnNodeId();
	
					CoreBNNode newCN = (CoreBNNode) connBN.getNodeWithAltId(newexn.getConnNodeId());
					CoreBNNode oldCN = (CoreBNNode) fromBN.getConnBN().getNodeWithAltId(oldexn.getConnNodeId());
	
					indices[counter] = oldCN.getNodeID();
					coreNodes[counter] = newCN;
	
					counter++;
				}
	
				this.connBN.reallocateCoreBNNodeIDs(indices, coreNodes);
			}
	
			Iterator j = s.iterator();
			while (j.hasNext()) {		
			  String nodeName = "";
			  try{
				ExtendedNode oldexn = (ExtendedNode) j.next();
				ExtendedNode newexn = (ExtendedNode) oldToNewNodes.get(oldexn);	
				nodeName = newexn.getName().getShortDescription();
				connNodeID = newexn.getConnNodeId();
	
				CoreBNNode newCN = (CoreBNNode) connBN.getNodeWithAltId(newexn.getConnNodeId());
				CoreBNNode oldCN = (CoreBNNode) fromBN.getConnBN().getNodeWithAltId(oldexn.getConnNodeId());
	
				newCN.replicateNPTData(oldCN);
	
				updateCurrentProgress(PROGRESS_SINGLE_UNIT);
			  } catch (Exception e) {
				pasteErrorLog.add(new StringBuffer("An error occured while copying the NPT for the Node ").append(nodeName).append(".").toString());
				e.printStackTrace(Environment.err());				
			  }
			}
		}catch(Exception e){
			pasteErrorLog.add(new StringBuffer("An unknown error has occured while the Pasted Nodes NPT's were being copied.")
			.append(" Please check the pasted nodes to make sure the operation has completed sucessfully.").toString());
			e.printStackTrace(Environment.err());
		}
	}

	/**
	 * Replaces, as whole words, every old reference in the parameters with the
	 * new one. Keys may be nodes (their connected ids are replaced) or any
	 * object whose string form is replaced.
	 */
	private void updateParameterList(Map cloneInfo, List paramList) {
		try {
			for (int i = 0; i < paramList.size(); i++) {
				// The entry is taken out and reinserted at the same index, so the list keeps its
				// order and length while each string is rewritten.
				String current = (String)paramList.remove(i);
				Set s = cloneInfo.keySet();
				Iterator j = s.iterator();
				// Old ids go to placeholders first, so a new id equal to another old id is not
				// replaced again.
				List newIds = new ArrayList();
				while (j.hasNext()) {
					Object curObj = j.next();
					Object cloObj = cloneInfo.get(curObj);
					// For node keys, the connected ids are swapped. For any other key, such as the
					// old-to-new alt id strings used after a cut, the toString forms are swapped.
					if (curObj instanceof ExtendedNode) {
						ExtendedNode currentNode = (ExtendedNode) curObj;
						ExtendedNode clonedVersion = (ExtendedNode) cloObj;
						current = TextHelper.replaceIfWholeWord(
								current, currentNode.getConnNodeId(), "zzpasteidzz" + newIds.size());
						newIds.add(clonedVersion.getConnNodeId());
						continue;
					}
					current = TextHelper.replaceIfWholeWord(current, curObj.toString(), "zzpasteidzz" + newIds.size());
					newIds.add(cloObj.toString());
				}
				for (int k = 0; k < newIds.size(); k++) {
					current = TextHelper.replaceIfWholeWord(current, "zzpasteidzz" + k, (String) newIds.get(k));
				}
				paramList.add(i,current);
			}
		} catch (Exception e) {
			pasteErrorLog.add(new StringBuffer("An unknown error has occured while the Pasted Nodes expressions parameter list's were being updated.") 
			.append(" Please check the pasted nodes to make sure the operation has completed sucessfully.").toString());
			e.printStackTrace(Environment.err());
		}
	}
	
	/**
	 * Creates a copy of every given node in this BN, recording the original
	 * to copy mapping in clonedNodes
	 * 
	 * @param nodes
	 * @param sourceBN
	 * @param clonedNodes
	 */
	public void createClonedNodes(List nodes, ExtendedBN sourceBN, Map clonedNodes) {

		for (int i = 0; i < nodes.size(); i++) {
			String exnNodeName = "";
			ExtendedNode newexn = null;
			try{			
			
			ExtendedNode exn = (ExtendedNode) nodes.get(i);
			exnNodeName = exn.getName().getShortDescription();
			String nodeName = exn.getConnNodeId();
			
			newexn = this.createNewExtendedNode(exn.getClass().getName(),(NameDescription) exn.getName().clone());
			//assigning a unique connNodeId
			boolean altIDSet =false;
			int counter = 1;
			try{
				// Tries the original id first. counter -1 marks that no suffix was needed, so the
				// short name is left unchanged.
				this.updateConnNodeId(newexn, nodeName);
				counter = -1;
			}catch(Exception e){
				
				// Retries "<id>_1", "<id>_2" and so on until updateConnNodeId accepts one. The
				// same counter is then added to the short name.
				while(!altIDSet){
					try{
						
						this.updateConnNodeId(newexn, nodeName+"_"+counter);
						
						altIDSet = true;
					}catch(Exception ex){
						counter++;
					}
				}
			}
			
			//Add the same suffix to the short description
			if(counter != -1) {
				String s = newexn.getName().getShortDescription()+"_"+counter;
				NameDescription newName = new NameDescription(s,newexn.getName().getLongDescription());
				newexn.setName(newName);
			}
			
			newexn.setAnswerable(exn.getAnswerable());
			
			newexn.setReportable(exn.getReportable());

			newexn.setVisible(exn.getVisible());
			
			// A copy is never an input or output connection point, whatever the original was.
			newexn.setConnectableInputNode(false);
			newexn.setConnectableOutputNode(false);
			newexn.setChangeStatesOnInputNodeIfRequired(exn.isChangeStatesOnInputNodeIfRequired());
			
			newexn.setNptSynchronisedWithFormula(exn.isNptSynchronisedWithFormula());
			newexn.setNptReCalcRequired(exn.isNptReCalcRequired());
			
			newexn.setFunctionMode(exn.getFunctionMode());
			
			newexn.setTargetValuePresent(exn.isTargetValuePresent());
			newexn.setTargetValue(exn.getTargetValue());
			
			// Expression variables of a connectable input node are not copied.
			if(exn.isConnectableInputNode()==false){
				newexn.setExpressionVariables((VariableList)exn.getExpressionVariables().clone());
			}
			
			newexn.setColorSet(exn.getColorSet().clone());
		
			Notes n = (Notes)exn.getNotes().clone();
			// Every note on the copy is tagged "[COPIED NOTE]".
			n.appendToAllNotes("[COPIED NOTE]", null);
			newexn.setNotes(n);
			newexn.cloneTypeSpecific(exn);
			newexn.replicateNodeStates(exn);
			
			clonedNodes.put(exn, newexn);
			
			updateCurrentProgress(2*PROGRESS_SINGLE_UNIT);
			
			extendedBNEventGenerator.fireExtendedNodePasted(this,sourceBN,exn,newexn);
			
			updateCurrentProgress(2*PROGRESS_SINGLE_UNIT);
			}catch(ExtendedNodeCreationException e){
				pasteErrorLog.add(new StringBuffer("An error occured while creating a copy of the Node ").append(exnNodeName).append(".")
						.append(" This could have corrupted your Model, you are advised to perform a number of tests until you are happy it is producing the expected results.")
						.append(" This has been flagged as a critical error").toString());
				pasteErrorCritical = true;
				e.printStackTrace(Environment.err());
			} catch(Exception e){
				pasteErrorLog.add(new StringBuffer("An error occured while copying the Node ").append(exnNodeName).append(".").toString());
				e.printStackTrace(Environment.err());
			}
		}
	}

	/**
	 * The new id must not equal, ignoring case, any expression variable name of any node in this
	 * BN.
	 */
	public void updateConnNodeId(ExtendedNode exn, String newConnNodeId) throws CoreBNNodeNotFoundException,
			ExtendedBNException {
		// the new id must not clash with any variable name
		for (int i = 0; i < extendedNodes.size(); i++) {
			ExtendedNode cur = (ExtendedNode) extendedNodes.get(i);
			List variables = cur.getExpressionVariables().getVariables();
			for (int j = 0; j < variables.size(); j++) {
				Variable v = (Variable) variables.get(j);
				if (v.getName().equalsIgnoreCase(newConnNodeId)) {
					throw new ExtendedBNException("The Node identifier " + newConnNodeId
							+ " could not be set on the Node " + exn.getName().getShortDescription()
							+ " as the identifier is already used by a the Variable " + v.getName()
							+ " associated with the Node " + cur.getName().getShortDescription());
				}
			}
		}
		exn.updateConnNodeId(newConnNodeId);
	}

	@Override
	public String toString() {
		return this.getName().getShortDescription();
	}

	public void rollBackCores() throws ExtendedBNException,InconsistentEvidenceException{
		// Reverts to index 0 without firing the retracted events. propagate calls this after a
		// failed calculation, so listeners only see the inconsistent-evidence event.
		revertToSavedPriors(0,false);
	}

	public ExtendedNode getExtendedNode(String altId) {
		
		for(int i=0;i<extendedNodes.size();i++){
			ExtendedNode extendedNode = (ExtendedNode)extendedNodes.get(i);
			if(extendedNode.getConnNodeId().equalsIgnoreCase(altId)){
				return extendedNode;
			}
		}
		
		return null;
	}

	/**
	 * This clears all evidence which has been entered (assuming propagation has not yet been run)
	 */
	public void clearUnpropagatedEvidence() throws ExtendedBNException{
		if (connBN == null){
			extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this, false); // compile
		}			
		connBN.clearUnpropagatedEvidence();
	}

	/**
	 * Writes the ExtendedBN to an extendedBNElement
	 */
	@Override
	public void writeXML(Element parentElement) {
		
		Element extendedBNElement = XMLUtilities.createElement(parentElement,"extendedBN","");	
		extendedBNElement.addAttribute("class",getClass().getName());
		extendedBNElement.addAttribute("version", version+"");
		extendedBNElement.addAttribute("id", id+"");
		XMLUtilities.createElement(extendedBNElement, "conn_id", connID);
		XMLUtilities.createElement(extendedBNElement, "conn_core_filename", connCoreFileName);
		XMLUtilities.createNameElement(extendedBNElement, name);

		if(modificationLog != null) modificationLog.writeXML(extendedBNElement);
		
		for (int i = 0; i < extendedNodes.size(); i++){
			ExtendedNode en = (ExtendedNode)extendedNodes.get(i);
			en.writeXML(extendedBNElement);
		}
	}

	/**
	 * Writes the ExtendedBN
	 * 
	 * @return <code>List</code> composed of each line of the ExtendedBN data
	 */
	@Override
	public List write() throws MinervaReadWriteException {
		List objects = new ArrayList();
		StringBuffer fields = new StringBuffer();
		
		// fields: class~version~id~conn_core_filename~name_short~name_long~num_nodes~modificationLogExists~connID
		fields.append(getClass().getName()).append("~");
		fields.append(version).append("~");
		fields.append(id).append("~");
		fields.append(connCoreFileName).append("~");
		fields.append(TextHelper.convertEmptiesAndNewLines(name.getShortDescription())).append("~");
		fields.append(TextHelper.convertEmptiesAndNewLines(name.getLongDescription())).append("~");
		fields.append(extendedNodes.size()).append("~");
		boolean modificationLogExists = false;
		if(modificationLog != null) modificationLogExists = true;
		fields.append(modificationLogExists).append("~");
		fields.append(connID);
		
		objects.add(fields);

		for (int i = 0; i < extendedNodes.size(); i++){
			ExtendedNode en = (ExtendedNode)extendedNodes.get(i);
			objects.addAll(en.write());			
		}
		if(modificationLogExists) objects.addAll(modificationLog.write());
		return objects;
	}

	/**
	 * Reads the ExtendedBN from an extendedBNElement
	 */
	@Override
	public void readXML(Element extendedBNElement)
			throws MinervaClassMismatchException,
			Exception {

		// Check the class
		String tempString = XMLUtilities.getStringAttributeValue(extendedBNElement, "class");
		GenericHelper.checkForClassMismatch(tempString, getClass().getName());	
		double localVersion = XMLUtilities.getDoubleAttributeValue(extendedBNElement, "version").doubleValue();

		// Now read the id
		id = XMLUtilities.getIntAttributeValue(extendedBNElement,"id");
		connID = XMLUtilities.getStringValue(extendedBNElement, "conn_id");
		
		connCoreFileName = XMLUtilities.getStringValue(extendedBNElement, "conn_core_filename");
		
		name = XMLUtilities.getNameObject(extendedBNElement);
		
		// Now read the modification log
		List modificationLogElements;
		modificationLogElements = XMLUtilities.getNodeSubList(extendedBNElement, "modification_log");
		if(modificationLogElements.size() > 0){
			Element modificationLogElement = (Element)modificationLogElements.get(0);
			modificationLog = new ModificationLog();
			modificationLog.readXML(modificationLogElement);
		}		

		List extendedNodeElements;
		extendedNodeElements = XMLUtilities.getNodeSubList(extendedBNElement,"extended_node");

		for (int i = 0; i < extendedNodeElements.size();i++) {
			try{
				Element extendedNodeElement = (Element) extendedNodeElements.get(i);
				String classType = XMLUtilities.getStringAttributeValue(extendedNodeElement,"class");	
				// A node whose class cannot be loaded or created is logged and skipped, and the
				// rest are still read.
				ExtendedNode node = (ExtendedNode)Class.forName(classType).newInstance();
				node.readXML(extendedNodeElement);
				extendedNodes.add(node);
				node.addExtendedNodeListener(this);		
			} catch (ClassNotFoundException ex) {
				Logger.getLogger(ExtendedBN.class.getName()).log(Level.SEVERE, null, ex);
			} catch (InstantiationException ex) {
					Logger.getLogger(ExtendedBN.class.getName()).log(Level.SEVERE, null, ex);
			} catch (IllegalAccessException ex) {
				Logger.getLogger(ExtendedBN.class.getName()).log(Level.SEVERE, null, ex);
			}
		}

		// Partition parents are resolved only after every node has been read, because they may
		// refer to nodes that appear later. Ids with no matching node are skipped.
		for (int i = 0; i < extendedNodes.size(); i++){
			ExtendedNode node = (ExtendedNode)extendedNodes.get(i);
			String cppmnais = node.getCurrentPartitionedParentModelNodeAltIds();
			String dppmnais = node.getDefaultPartitionedParentModelNodeAltIds();

			List nodeIds = new ArrayList();
			if (!cppmnais.equals("")) {
				nodeIds = TextHelper.readStrings(cppmnais);
				for (int j = 0; j < nodeIds.size(); j++){
					String nodeId = (String) nodeIds.get(j);
					ExtendedNode toAdd = this.getExtendedNode(nodeId);
					if(!(toAdd==null)){
						node.getCurrentPartitionedParentModelNodes().add(toAdd);
					}
				}
			}

			if (!dppmnais.equals("")) {
				nodeIds = TextHelper.readStrings(dppmnais);
				for (int j = 0; j < nodeIds.size(); j++) {
					String nodeId = (String) nodeIds.get(j);
					ExtendedNode toAdd = this.getExtendedNode(nodeId);
					if(!(toAdd==null)){
						node.getDefaultPartitionedParentModelNodes().add(toAdd);
					}
				}
			}
		}
	}

	/**
	 * Reads the ExtendedBN from a list, starting at the currentLineNumber
	 * 
	 * @return an <code>int</code> which is the current line number
	 */
	@Override
	public int read(List strings, int currentLineNumber) throws MinervaReadWriteException {

		try{
			String fields = (String) strings.get(currentLineNumber);
			StringTokenizer st = new StringTokenizer(fields, "~");

			// Check the class
			GenericHelper.checkForClassMismatch(st.nextToken(), getClass().getName());

			// Now read the version from the fields
			double localVersion = Double.parseDouble(st.nextToken());

			// Now read the id
			id = Integer.parseInt(st.nextToken());
			
			// Read the connected core file name
			connCoreFileName =  st.nextToken();

			name = new NameDescription(TextHelper.convertEmptiesAndNewLines(st.nextToken()), TextHelper.convertEmptiesAndNewLines(st.nextToken()));
			// Files before version 1.3 hold no connID, so one is built as "<short name>_<id>". For
			// example, "Net" with id 4 gives "Net_4".
			if(localVersion<1.3){//older versions did not write a connID
				//create connID out of name/id
				connID = name.getShortDescription()+"_"+id;
			}
			
			int numNodes = Integer.parseInt(st.nextToken());
			
			boolean modificationLogExists = false;
			// The log flag is present from version 1.1 and the connID from 1.3. The token order
			// must match write().
			if(localVersion >= 1.1) modificationLogExists = (new Boolean(st.nextToken())).booleanValue();
			
			if(localVersion>=1.3)connID =  st.nextToken();

			currentLineNumber++;
			for (int i = 0; i < numNodes; i++) {
				String nodeString = (String)strings.get(currentLineNumber);
				// The class name is the first field of the node line
				ExtendedNode node = (ExtendedNode)Class.forName(nodeString.substring(0, nodeString.indexOf("~"))).newInstance();
				currentLineNumber = node.read(strings, currentLineNumber);
				extendedNodes.add(node);
				node.addExtendedNodeListener(this);
			}
			
			// Now read the modification log if present
			if(modificationLogExists){
				modificationLog = new ModificationLog();
				currentLineNumber = modificationLog.read(strings,currentLineNumber);
			}

			for (int i = 0; i < extendedNodes.size(); i++){
				ExtendedNode node = (ExtendedNode)extendedNodes.get(i);
				String cppmnais = node.getCurrentPartitionedParentModelNodeAltIds();
				String dppmnais = node.getDefaultPartitionedParentModelNodeAltIds();
				List nodeIds = new ArrayList();
				if (!cppmnais.equals("")) {
					nodeIds = TextHelper.readStrings(cppmnais);
					for (int j = 0; j < nodeIds.size(); j++){
						String nodeId = (String) nodeIds.get(j);
						ExtendedNode toAdd = this.getExtendedNode(nodeId);
						if(!(toAdd==null)){
							node.getCurrentPartitionedParentModelNodes().add(toAdd);
						}
					}
				}
	
				if (!dppmnais.equals("")) {
					nodeIds = TextHelper.readStrings(dppmnais);
					for (int j = 0; j < nodeIds.size(); j++) {
						String nodeId = (String) nodeIds.get(j);
						ExtendedNode toAdd = this.getExtendedNode(nodeId);
						if(!(toAdd==null)){
							node.getDefaultPartitionedParentModelNodes().add(toAdd);
						}
					}
				}
			}
			return currentLineNumber;
		}catch(Exception e){ 
			e.printStackTrace(Environment.err());
			throw new MinervaReadWriteException("Problem reading ExtendedBN at line " + currentLineNumber, e);
		}
	}

	/**
	 * Replaces the states of the node and marks it for NPT recalculation; if
	 * the number of states changed, its children are marked as well.
	 */
	public void changeNodeStates(ExtendedNode en, DataSet data) throws ExtendedBNException {
		try {
			int noOfCurrentStates = en.getExtendedStates().size();	
			en.createExtendedStates(data);						
			en.setNptReCalcRequired(true);			 
			// Children are only flagged for recalculation when the state count changes, since a
			// child NPT's size depends on that count.
			if (noOfCurrentStates != data.size()) {	
				List children = this.getChildNodes(en);
				for (int i = 0; i < children.size(); i++) {
					ExtendedNode childNode = (ExtendedNode) children.get(i);
					childNode.setNptReCalcRequired(true);	
				}

			}
		} catch (ExtendedBNException ebne) {
			throw ebne;
		}
	}
	
	
	public void changeNodeStates2(ExtendedNode en, ExtendedNode en2, DataSet data) throws ExtendedBNException {
		
		try {
			
			int noOfCurrentStates = en.getExtendedStates().size();
						
			// Ranked states take their labels from en2's states and their values from data,
			// matched by index, so data must have at least as many points as en2 has states.
			if(en instanceof RankedEN) {
				// ranked states take their labels from en2
				DataSet ds = new DataSet();
				List cvtexs = en2.getExtendedStates();
				for(int j=0; j<cvtexs.size(); j++){
					DataPoint dp = new DataPoint();
					ExtendedState exsc = (ExtendedState)cvtexs.get(j);
					dp.setLabel(exsc.getName().getShortDescription().toString());
					DataPoint dpdata = (DataPoint)data.getDataPoints().get(j);
					dp.setValue(dpdata.getValue());
					ds.addDataPoint(dp);
				}
				en.createExtendedStates(ds);
			} else if(en instanceof ContinuousIntervalEN) {
				en.createExtendedStates(data);
			} else if(en instanceof IntegerIntervalEN) { 
				en.createExtendedStates(data);
			} else { 
				en.createExtendedStates(data);
			}
			
			if (en.getFunctionMode() == 1 ||	en.getFunctionMode() == 2) {
				en.setNptReCalcRequired(true);	
			}
			
			if (noOfCurrentStates != data.size()) {	
				List children = this.getChildNodes(en);
				for (int i = 0; i < children.size(); i++) {
					ExtendedNode childNode = (ExtendedNode) children.get(i);
					if (childNode.getFunctionMode() == 1 ||childNode.getFunctionMode() == 2) {
						childNode.setNptReCalcRequired(true);	
					}
				}

			}
		} catch (ExtendedBNException ebne) {
			// Any other failure is swallowed, and the method returns normally.
			throw ebne;
		} catch (Exception f){
			
		}
	}
	
	/**
	 * Changes the type of the node and replaces its states with the given data
	 * 
	 * @param en
	 * @param type
	 * @param data
	 * @throws ExtendedNodeCreationException
	 */
	public ExtendedNode changeNodeType(ExtendedNode en, Class type, DataSet data) throws ExtendedNodeCreationException {
		try {
			ExtendedNode newEn = this.changeNodeType(en,type);
			int noOfCurrentStates = newEn.getExtendedStates().size();
			
			newEn.createExtendedStates(data);						

			// Continuous nodes are not flagged here, while other nodes in mode 1 or 2 are.
			if (newEn instanceof ContinuousEN) {
				// continuous nodes are not marked for recalculation here
			} else if (newEn.getFunctionMode() == 1 ||	newEn.getFunctionMode() == 2) {
				newEn.setNptReCalcRequired(true);	
			}
			
			List children = this.getChildNodes(newEn);
			for (int i = 0; i < children.size(); i++) {
				ExtendedNode childNode = (ExtendedNode) children.get(i);
				if (childNode.getFunctionMode() == 1 ||childNode.getFunctionMode() == 2) {
					childNode.setNptReCalcRequired(true);	
				}
			}
			return newEn;
		} catch (ExtendedNodeCreationException e){
			throw e;
		} catch (ExtendedBNException e) {
			throw new ExtendedNodeCreationException(e);
		}
	}
	
	public ExtendedNode changeNodeType(ExtendedNode en, Class type) throws ExtendedNodeCreationException {
		try {
			ExtendedNode newEn = en.copy(type);
			en.removeExtendedNodeListener(this);
			// The replacement keeps the old node's position, and its partitioning slots in
			// children keep the same index too.
			int position = extendedNodes.indexOf(en);
			extendedNodes.remove(position);
			//Replace *EN* in the children's partitioning parents
			List children = this.getChildNodes(en);
			for (int i = 0; i < children.size(); i++) {
				ExtendedNode child = (ExtendedNode)children.get(i);
				
				int index = child.getDefaultPartitionedParentModelNodes().indexOf(en);
				if(index != -1){
					child.getDefaultPartitionedParentModelNodes().remove(index);
					child.getDefaultPartitionedParentModelNodes().add(index,newEn);
				}
				
				index = child.getCurrentPartitionedParentModelNodes().indexOf(en);
				if(index != -1){
					child.getCurrentPartitionedParentModelNodes().remove(index);
					child.getCurrentPartitionedParentModelNodes().add(index,newEn);
				}
			}
			
			extendedNodes.add(position,newEn);
			newEn.addExtendedNodeListener(this);					
			extendedBNEventGenerator.fireExtendedNodeReplaced(this,en,newEn);
			return newEn;
		} catch (ExtendedNodeCreationException e) {
			throw e;
		} catch (ExtendedNodeFunctionException e) {
			throw new ExtendedNodeCreationException(e);
		} catch (ExtendedBNException e) {
			throw new ExtendedNodeCreationException(e);
		}
	}
	
	public List getPasteErrorLog(){
		return pasteErrorLog;
	}
	
	public boolean isPasteErrorCritical(){
		return  pasteErrorCritical;
	}

	/**
	 * Inner class to provide a generator for ExtendedBNEvents.
	 */
	private class ExtendedBNEventGenerator {
		ArrayList extendedBNListeners;

		ExtendedBNEventGenerator() {
			extendedBNListeners = new ArrayList();
		}

		// Add a listener to this Bayes Net
		synchronized void addExtendedBNListener(ExtendedBNListener ebnl) {
			// If the listener is already registered, nothing is done
			if (extendedBNListeners.contains(ebnl))
				return;
			extendedBNListeners.add(ebnl);
		}

		// Remove a listener from the Bayes Net
		synchronized void removeExtendedBNListener(ExtendedBNListener ebnl) {
			extendedBNListeners.remove(ebnl);
		}

		void fireExtendedBNNameDescriptionChanged(ExtendedBN ebn) {
			// if we have no listeners, do nothing ...
			ArrayList copyExtendedBNListeners;
			// Listeners are copied under the lock and called outside it, so a listener may add or
			// remove listeners while an event is being fired.
			synchronized (this) {
				copyExtendedBNListeners = (ArrayList) extendedBNListeners
						.clone();
			}
			int size = copyExtendedBNListeners.size();
			if (size == 0)
				return;
			// If we have listeners enumerate over them and call the changed
			// interface method ...
			ExtendedBNEvent ebne = new ExtendedBNEvent(ebn);
			for (int i = 0; i < size; i++) {
				ExtendedBNListener listener = (ExtendedBNListener) copyExtendedBNListeners
						.get(i);
				listener.extendedBNNameDescriptionChanged(ebne);
			}
		}

		void fireExtendedBNPropagated(ExtendedBN ebn, String[] callSign) {
			// if we have no listeners, do nothing ...
			ArrayList copyExtendedBNListeners;
			synchronized (this) {
				copyExtendedBNListeners = (ArrayList) extendedBNListeners
						.clone();
			}
			int size = copyExtendedBNListeners.size();
			if (size == 0)
				return;
			// If we have listeners enumerate over them and call the propagated
			// interface method ...
			ExtendedBNEvent ebne = new ExtendedBNEvent(ebn, "", callSign);
			for (int i = 0; i < size; i++) {
				ExtendedBNListener listener = (ExtendedBNListener) copyExtendedBNListeners
						.get(i);
				listener.extendedBNPropagated(ebne);
			}
		}

		void fireExtendedNodeReplaced(ExtendedBN ebn, ExtendedNode oldNode,
				ExtendedNode newNode) {
			// if we have no listeners, do nothing ...
			ArrayList copyExtendedBNListeners;
			synchronized (this) {
				copyExtendedBNListeners = (ArrayList) extendedBNListeners
						.clone();
			}
			int size = copyExtendedBNListeners.size();
			if (size == 0)
				return;
			// If we have listeners enumerate over them and call the replaced
			// interface method ...
			ExtendedBNEvent ebne = new ExtendedBNEvent(ebn);
			for (int i = 0; i < size; i++) {
				ExtendedBNListener listener = (ExtendedBNListener) copyExtendedBNListeners
						.get(i);
				listener.extendedNodeReplaced(ebne, oldNode, newNode, ebn);
			}
		}

		void fireExtendedNodeRemoved(ExtendedBN ebn, ExtendedNode exNode) {
			// if we have no listeners, do nothing ...
			ArrayList copyExtendedBNListeners;
			synchronized (this) {
				copyExtendedBNListeners = (ArrayList) extendedBNListeners
						.clone();
			}
			int size = copyExtendedBNListeners.size();
			if (size == 0)
				return;
			// If we have listeners enumerate over them and call the removed
			// interface method ...
			ExtendedBNEvent ebne = new ExtendedBNEvent(ebn);
			for (int i = 0; i < size; i++) {
				ExtendedBNListener listener = (ExtendedBNListener) copyExtendedBNListeners
						.get(i);
				listener.extendedNodeRemoved(ebne, exNode);
			}
		}

		void fireExtendedEdgeRemoved(ExtendedBN ebn, ExtendedNode exNode) {
			// if we have no listeners, do nothing ...
			ArrayList copyExtendedBNListeners;
			synchronized (this) {
				copyExtendedBNListeners = (ArrayList) extendedBNListeners
						.clone();
			}
			int size = copyExtendedBNListeners.size();
			if (size == 0)
				return;

			ExtendedBNEvent ebne = new ExtendedBNEvent(ebn);
			for (int i = 0; i < size; i++) {
				ExtendedBNListener listener = (ExtendedBNListener) copyExtendedBNListeners
						.get(i);
				listener.extendedEdgeRemoved(ebne, exNode);
			}
		}

		void fireExtendedBNAllEvidenceRetracted(ExtendedBN ebn,
				String[] callSigns) {
			// if we have no listeners, do nothing ...
			ArrayList copyExtendedBNListeners;
			synchronized (this) {
				copyExtendedBNListeners = (ArrayList) extendedBNListeners
						.clone();
			}
			int size = copyExtendedBNListeners.size();
			if (size == 0)
				return;
			// If we have listeners enumerate over them and call the retracted
			// interface method ...
			ExtendedBNEvent ebne = new ExtendedBNEvent(ebn, "", callSigns);
			for (int i = 0; i < size; i++) {
				ExtendedBNListener listener = (ExtendedBNListener) copyExtendedBNListeners
						.get(i);
				listener.extendedBNAllEvidenceRetracted(ebne);
			}
		}

		void fireExtendedBNInconsistentEvidencePropagated(ExtendedBN ebn,
				String errorText) {
			// if we have no listeners, do nothing ...
			ArrayList copyExtendedBNListeners;
			synchronized (this) {
				copyExtendedBNListeners = (ArrayList) extendedBNListeners
						.clone();
			}
			int size = copyExtendedBNListeners.size();
			if (size == 0)
				return;
			// If we have listeners enumerate over them and call the
			// interface method ...
			ExtendedBNEvent ebne = new ExtendedBNEvent(ebn, errorText);
			for (int i = 0; i < size; i++) {
				ExtendedBNListener listener = (ExtendedBNListener) copyExtendedBNListeners
						.get(i);
				listener.extendedBNInconsistentEvidencePropagated(ebne);
			}
		}

		void fireExtendedBNIDChanged(ExtendedBN ebn, int oldId) {
			// if we have no listeners, do nothing ...
			ArrayList copyExtendedBNListeners;
			synchronized (this) {
				copyExtendedBNListeners = (ArrayList) extendedBNListeners
						.clone();
			}
			int size = copyExtendedBNListeners.size();
			if (size == 0)
				return;
			// If we have listeners enumerate over them and call the
			// interface method ...
			ExtendedBNEvent ebne = new ExtendedBNEvent(ebn, oldId);
			for (int i = 0; i < size; i++) {
				ExtendedBNListener listener = (ExtendedBNListener) copyExtendedBNListeners
						.get(i);
				listener.extendedBNIDChanged(ebne);
			}
		}

		void fireExtendedBNAboutToBePropagated(ExtendedBN ebn, String[] callSigns) {
			// if we have no listeners, do nothing ...
			ArrayList copyExtendedBNListeners;
			synchronized (this) {
				copyExtendedBNListeners = (ArrayList) extendedBNListeners.clone();
			}
			int size = copyExtendedBNListeners.size();
			if (size == 0)
				return;
			// If we have listeners enumerate over them and call the
			// interface method ...
			ExtendedBNEvent ebne = new ExtendedBNEvent(ebn, "", callSigns);
			for (int i = 0; i < size; i++) {
				ExtendedBNListener listener = (ExtendedBNListener) copyExtendedBNListeners.get(i);
				listener.extendedBNAboutToBePropagated(ebne);
			}
		}

		void fireExtendedBNConnBNNotFound(ExtendedBN ebn, boolean compile) throws ExtendedBNException {
			// if we have no listeners, do nothing ...
			ArrayList copyExtendedBNListeners;
			synchronized (this) {
				copyExtendedBNListeners = (ArrayList) extendedBNListeners.clone();
			}
			int size = copyExtendedBNListeners.size();
			if (size == 0)
				return;
			// If we have listeners enumerate over them and call the
			// interface method ...
			ExtendedBNEvent ebne = new ExtendedBNEvent(ebn, compile);
			for (int i = 0; i < size; i++) {
				ExtendedBNListener listener = (ExtendedBNListener) copyExtendedBNListeners.get(i);
				listener.extendedBNConnBNNotFound(ebne);
			}
		}

		void fireExtendedNodeEventFired(ExtendedBN ebn, ExtendedNodeEvent ene,
				String eventName) {
			// if we have no listeners, do nothing ...
			ArrayList copyExtendedBNListeners;
			synchronized (this) {
				copyExtendedBNListeners = (ArrayList) extendedBNListeners
						.clone();
			}
			int size = copyExtendedBNListeners.size();
			if (size == 0)
				return;
			// We encapsulate the ExtendedNodeEvent in and pass on an
			// ExtendedBNEvent before asking listeners to respond to it
			ExtendedBNEvent ebne = new ExtendedBNEvent(ebn);
			for (int i = 0; i < size; i++) {
				ExtendedBNListener listener = (ExtendedBNListener) copyExtendedBNListeners
						.get(i);
				listener.extendedNodeEventFired(ebne, ene, eventName);
			}
		}

		void fireExtendedNodeAdded(ExtendedBN ebn, ExtendedNode exNode) {
			// if we have no listeners, do nothing ...
			ArrayList copyExtendedBNListeners;
			synchronized (this) {
				copyExtendedBNListeners = (ArrayList) extendedBNListeners
						.clone();
			}
			int size = copyExtendedBNListeners.size();
			if (size == 0)
				return;
			// If we have listeners enumerate over them and call the added
			// interface method ...
			ExtendedBNEvent ebne = new ExtendedBNEvent(ebn);
			for (int i = 0; i < size; i++) {
				ExtendedBNListener listener = (ExtendedBNListener) copyExtendedBNListeners
						.get(i);
				listener.extendedNodeAdded(ebne, exNode);
			}
		}
		
	    void fireExtendedNodePasted(ExtendedBN exBN,ExtendedBN sourceEXBN,ExtendedNode sourceNode, ExtendedNode newExNode){
			// if we have no listeners, do nothing ...
			ArrayList copyExtendedBNListeners;
			synchronized (this) {
				copyExtendedBNListeners = (ArrayList) extendedBNListeners.clone();
			}
			int size = copyExtendedBNListeners.size();
			if (size == 0)
				return;
			// If we have listeners enumerate over them and call the pasted
			// interface method ...
			ExtendedBNEvent ebne = new ExtendedBNEvent(exBN);
			for (int i = 0; i < size; i++) {
				ExtendedBNListener listener = (ExtendedBNListener) copyExtendedBNListeners.get(i);
				listener.extendedNodePasted(ebne,sourceEXBN,sourceNode,newExNode);
			}
	    }
	    
		void fireExtendedNodeAboutToBeCut(ExtendedBN targetEXBN,ExtendedBN sourceEXBN,int targetEXNodeID, int sourceEXNodeID,String nameCounter){
			// if we have no listeners, do nothing ...
			ArrayList copyExtendedBNListeners;
			synchronized (this) {
				copyExtendedBNListeners = (ArrayList) extendedBNListeners.clone();
			}
			int size = copyExtendedBNListeners.size();
			if (size == 0)
				return;
			// If we have listeners enumerate over them and call the
			// interface method ...
			ExtendedBNEvent ebne = new ExtendedBNEvent(targetEXBN);
			for (int i = 0; i < size; i++) {
				ExtendedBNListener listener = (ExtendedBNListener) copyExtendedBNListeners.get(i);
				listener.extendedNodeAboutToBeCut(ebne,sourceEXBN,targetEXNodeID,sourceEXNodeID,nameCounter);
			}
	    }		
		
		void fireExtendedBNLearnt(ExtendedBN ebn) {
			// if we have no listeners, do nothing ...
			ArrayList copyExtendedBNListeners;
			synchronized (this) {
				copyExtendedBNListeners = (ArrayList) extendedBNListeners
						.clone();
			}
			int size = copyExtendedBNListeners.size();
			if (size == 0)
				return;
			ExtendedBNEvent ebne = new ExtendedBNEvent(ebn);
			for (int i = 0; i < size; i++) {
				ExtendedBNListener listener = (ExtendedBNListener) copyExtendedBNListeners
						.get(i);
				listener.extendedBNLearnt(ebne);
			}
		}

	}

	@Override
	public void extendedNodeStatesReplaced(ExtendedNodeEvent ene) {
		extendedBNEventGenerator.fireExtendedNodeEventFired(this, ene, "ExtendedNodeStatesWereReplaced");
	}

	@Override
	public void extendedNodeAttributeChanged(ExtendedNodeEvent ene, int attribute) {
		extendedBNEventGenerator.fireExtendedNodeEventFired(this, ene, "Node Attribute Changed");
	}

	public List getUnmarkedTemporaryNodeOrderFlagNodes() {
		List unmarkedExtendedNodes = new ArrayList();
		List allExtendedNodes = getExtendedNodes();
		for (int i = 0; i < allExtendedNodes.size(); i++) {
			ExtendedNode enode = (ExtendedNode) allExtendedNodes.get(i);
			if (!enode.isTemporaryNodeOrderFlag()) {
				unmarkedExtendedNodes.add(enode);
			}
		}
		return unmarkedExtendedNodes;
	}

	public boolean isAllParentExtendedNodesMarkedForOrdering(ExtendedNode enode) throws ExtendedBNException {
		boolean ok = true;
		enode.getId();
		List parents = getParentNodes(enode);
		for (int i = 0; i < parents.size(); i++) {
			ExtendedNode parent = (ExtendedNode) parents.get(i);
			if (!parent.isTemporaryNodeOrderFlag()) {
				return false;
			}
		}
		return ok;
	}

	@Override
	public List getConnections() {
		return connections;
	}

	@Override
	public void setChildren(List children) { this.children = children; }

	@Override
	public List getChildren() {	return children; }

	@Override
	public int getParentId() { return parentId; }

	@Override
	public void setParentId(int parentId) { this.parentId = parentId; }

	private void calculateLengthOfProgressableTask(int taskType,List attributes){

		int totalLength = 0;

		if(taskType == PROGRESSABLE_PASTE){
			List nodesToPaste = (List)attributes.get(0);
			List nodeConnections = (List)attributes.get(1);
			String type = (String)attributes.get(2);
			ExtendedBN sourceBN = (ExtendedBN)attributes.get(3);

			int NUM_NODES = nodesToPaste.size();
			// Number of nodes to copy
			totalLength += nodesToPaste.size();
			// Paste links
			totalLength += nodeConnections.size();
			// Paste NPTs
			totalLength += nodesToPaste.size();

			// For a copy with N nodes and L links, the total is N + L + N + N + 3N, plus 3 for
			// each node whose function mode is 1 or 2.
			if(type.equalsIgnoreCase("copy")){
				// Number of nodes to clone
				totalLength += NUM_NODES;
				// Progress of creating the cloned nodes
				totalLength += 3*PROGRESS_SINGLE_UNIT*NUM_NODES;
				for(int i=0;i<nodesToPaste.size();i++){
					ExtendedNode current = (ExtendedNode)nodesToPaste.get(i);
					if(current.getFunctionMode() == 1 || current.getFunctionMode() == 2){
						totalLength += PROGRESS_COPY_EXPRESSION; 
					}
				}
			}
			// Don't need to perform these operations if you are cutting a node back to the same model
			else if(this != sourceBN){
				// Creating copies of nodes
				totalLength += PROGRESS_SINGLE_UNIT*NUM_NODES;
				//Added new nodes to network
				totalLength += NUM_NODES;
				for(int i=0;i<nodesToPaste.size();i++){
					ExtendedNode current = (ExtendedNode)nodesToPaste.get(i);
					if(current.getFunctionMode() == 1 || current.getFunctionMode() == 2){
						totalLength += PROGRESS_CUT_UPDATE_EXPRESSION; 
					}
				}
				// Removing the source nodes
				totalLength += NUM_NODES;
			}
	
			// Pads the estimate by 2 percent and truncates. For example, 100 units become 102.
			totalLength = new Double(totalLength*PROGRESS_PASTE_BUFFER).intValue();
	
		}

		this.lengthOfProgressableTask = totalLength;

	}
	
	/**
	 * @see uk.co.weltevik.minerva.util.model.Progressable#getCurrentProgress()
	 */
	@Override
	public int getCurrentProgress() {
		return progress;
	}

	/**
	 * @see uk.co.weltevik.minerva.util.model.Progressable#getLengthOfProgressableTask()
	 */
	@Override
	public int getLengthOfProgressableTask() {
		return lengthOfProgressableTask;
	}

	/**
	 * @see uk.co.weltevik.minerva.util.model.Progressable#terminateProgressableTask()
	 */
	@Override
	public void terminateProgressableTask() {
	}

	/**
	 * @see uk.co.weltevik.minerva.util.model.Progressable#isProgressableTaskDone()
	 */
	@Override
	public boolean isProgressableTaskDone() {
		return progressableTaskDone;
	}

	@Override
	public void resetProgressableTask() {
		progress = 0;
		this.lengthOfProgressableTask = -1;
		progressableTaskDone = false;
		terminateProgressableTask = false;
	}

	public void updateCurrentProgress(int inc) {
		progress += inc;
	}

	public void forceCoreNPTsSizeUpdates(boolean autoselectNodes) throws ExtendedBNException {
		try {
			getConnBN().forceNPTsSizeUpdates(autoselectNodes);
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
	public void setModel(Model model) {
		this.model = model;
	}
	public Model getModel(){
		return model;
	}
	public void setscnStats(String Connodeid,int index,Properties stats){
		// The key is "<connected id>_<index>". For example, node "A" at index 2 uses "A_2".
		scnstatsmap.put(Connodeid+"_"+index,stats);
	}
	public Properties getscnStats(String Connodeid,int index){
		Properties stat = (Properties)scnstatsmap.get(Connodeid+"_"+index);
		return stat;
	}
	
	
	    public boolean anyNodesHidden() throws ExtendedBNException{	    	
	    	boolean anyNodesHidden = false;
	    	try{	    	
	    		if (this.extendedNodes.isEmpty()) return anyNodesHidden;    			    	
		    	ExtendedBN bn = this;
		    	for (int i = 0; i < extendedNodes.size(); i++) {
	    	    	ExtendedNode node = (ExtendedNode) extendedNodes.get(i);
	    	    	if (node.getVisible() == false) anyNodesHidden = true;	    	    	
		    	}
		    
	    	}catch(Exception e){
	    		throw new ExtendedBNException(e);
	    	}
	    	return anyNodesHidden;
	    }

	// evaluate the d-connected property of two nodes under the scenario's evidence
	public boolean isDconnected(ExtendedNode n1, ExtendedNode n2,Scenario theScenario) throws ExtendedNodeNotFoundException, ExtendedBNException
	{
		boolean flag = false;
		// first check n1 and n2 are same nodes
		if(n1.getConnNodeId().equals(n2.getConnNodeId()))
		{
			flag = true;	
			return flag;
		}
		
		// check if n1 and n2 are parent-child
		if(containNode(n2, getChildNodes(n1)))
		{
			flag = true;
			return flag;
		}
		
		if(containNode(n1, getChildNodes(n2)))
		{
			flag = true;
			return flag;
		}
		
		 List Enodes = this.getExtendedNodes();
		 // reposition the nodes's ids based on this list
		 for(int t=0; t<Enodes.size(); t++)
		{
		ExtendedNode n =(ExtendedNode)Enodes.get(t);
		// mid is overwritten with the node's index in this list. set_edgeList and the Graph built
		// below rely on these indices, so mid must be reset like this before every d-connection
		// check.
		n.mid = t;
		} 
		 // build the edge list of the network
	        List edlst = set_edgeList(Enodes);
		// collect all the ancestors and descendants of node n1
		List plst1 = getAntecedants(n1);
		List dlst1 = getDescendents(n1);
		// collect all the ancestors and descendants of node n2
		List plst2 = getAntecedants(n2);
		List dlst2 = getDescendents(n2);
		
		Graph gp = new Graph(Enodes,edlst);//convert the network to graph structure
                // These are the shared descendants of n1 and n2, the candidate collider nodes. A
                // converging connection only opens if one of them, or one of their descendants,
                // has evidence and neither n1 nor n2 is serially blocked from it.
                List commnodes = find_commonNodes(dlst1,dlst2);
                
                List alldescents = new ArrayList();
                if(commnodes.size()!=0){                                              // if there exists nonempty common nodes

                  //first, check for blocked convergent or serial paths
                   for(int s=0; s<commnodes.size(); s++)
                   {
                	   alldescents.add(commnodes.get(s));
                   }
                   if (!isConvergence_blocked(gp, theScenario, n1, n2,commnodes)){

            	   
            	           // prepare for all the descendants of the common nodes
            	   for(int w=0; w<commnodes.size(); w++)
            	   {
            		   ExtendedNode cnode = (ExtendedNode) commnodes.get(w);
            		   List cnode_desc = getDescendents(cnode);
                       for(int m=0; m<cnode_desc.size(); m++){
                     	   ExtendedNode dnode = (ExtendedNode) cnode_desc.get(m);
                     	   if(! containNode(dnode, alldescents))
                     		   alldescents.add(dnode);
                  	   
                       } 
                        
            	   }
                   // check evidence on these nodes and whether they are serially blocked from n1 and n2
                   for(int f=0; f<alldescents.size(); f++){
                	   ExtendedNode mnode = (ExtendedNode) alldescents.get(f);
                	   Observation observation = null;
                	 // if the node has evidence 
            				try{observation = theScenario.getObservation(id, mnode.getId());} catch(Exception e){}
            				
            				// A single observed descendant that both n1 and n2 reach unblocked is
            				// enough to report the nodes as d-connected.
            				if(observation!=null&&(!isSerial_blocked(gp, theScenario, n1, mnode))&&(!isSerial_blocked(gp, theScenario, n2, mnode)))
            				{
            				    flag = true;
            					return flag;
            				}
                      }
                      
                   }
                 
               }

        // next, check if n2 is a descendant of n1 
        if(dlst1.contains(n2)&&!isSerial_blocked(gp, theScenario, n1, n2)){

        flag = true;
        return flag;
        }
        else{
        // next, check if n1 is a descendant of n2 
          if(dlst2.contains(n1)&&!isSerial_blocked(gp, theScenario, n2, n1)){

          flag = true;
          return flag;
          }

         }  
 		 
        //check the divergence connection         
        
        List commnodes2 = find_commonNodes(plst1,plst2);//common ancestors of n1 and n2
       
        List allprescedents = commnodes2;
        
        if((allprescedents.size()!=0)&&(!isDivergence_blocked(gp, theScenario, n1, n2, commnodes2)))
        {
          int evcount = 0;
          for(int f=0; f<allprescedents.size(); f++)
          {
        	  ExtendedNode mnode = (ExtendedNode) allprescedents.get(f);
        	  Observation observation = null;
        	  try{observation = theScenario.getObservation(id, mnode.getId());} catch(Exception e){}
        	  if(observation!=null)
        	  {
        		  evcount++;
        	  }
        	  else
        	  {
        		 if((isSerial_blocked(gp, theScenario, mnode, n1))&&(isSerial_blocked(gp, theScenario, mnode, n2)))
        			 evcount++; 
        	  }
          }
          
           // evcount counts the ancestors that block the fork. Any ancestor left uncounted keeps
           // n1 and n2 d-connected.
           if(evcount!=allprescedents.size())
           {
        	   flag = true;
        	   return flag;
        	   
           }
       
        }
  
		return flag;
	}
	
	// check if a divergence-connected paths is blocked
    private boolean isDivergence_blocked(Graph gp, Scenario sc, ExtendedNode dest1, ExtendedNode dest2,List commnodes)
{
	boolean flag = false;
	// first check divergent paths from the common nodes to dest1
	int pathscount1 = 0;
	for(int u=0; u<commnodes.size(); u++)
	{
		ExtendedNode cmnode = (ExtendedNode) commnodes.get(u);
		if(isSerial_blocked(gp, sc, cmnode, dest1))
		{
			pathscount1++;
		}
	}
	
	// The paths count as blocked when every common node is serially blocked from dest1. Otherwise
	// dest2 is tried the same way.
	if(pathscount1==commnodes.size())
	{
		flag = true;
		return flag;
	}
	// second check divergent paths from the common nodes to dest2
	
	int pathscount2 = 0;
	for(int u=0; u<commnodes.size(); u++)
	{
		ExtendedNode cmnode = (ExtendedNode) commnodes.get(u);
		if(isSerial_blocked(gp, sc, cmnode, dest2))
		{
			pathscount2++;
		}
	}
	
	if(pathscount2==commnodes.size())
	{
		flag = true;
		return flag;
	}
	
	return flag;
}

// check if a convergence-connected path is blocked
private boolean isConvergence_blocked(Graph gp, Scenario sc, ExtendedNode source1, ExtendedNode source2,List commnodes)
{
	boolean flag = false;
	// first check paths from source1 to the common nodes
	int pathscount1 = 0;
	for(int u=0; u<commnodes.size(); u++)
	{
		ExtendedNode cmnode = (ExtendedNode) commnodes.get(u);
		if(isSerial_blocked(gp, sc, source1, cmnode))
		{
			pathscount1++;
		}
	}
	
	// The paths count as blocked when source1 is serially blocked from every common node.
	// Otherwise source2 is tried the same way.
	if(pathscount1==commnodes.size())
	{
		flag = true;
		return flag;
	}
	// then check paths from source2 to the common nodes
	
	int pathscount2 = 0;
	for(int u=0; u<commnodes.size(); u++)
	{
		ExtendedNode cmnode = (ExtendedNode) commnodes.get(u);
		if(isSerial_blocked(gp, sc, source2, cmnode))
		{
			pathscount2++;
		}
	}
	
	if(pathscount2==commnodes.size())
	{
		flag = true;
		return flag;
	}
	
	return flag;
}

    // check if a serial path is blocked
    private boolean isSerial_blocked(Graph gp,Scenario sc,ExtendedNode source, ExtendedNode dest)
{
	// blocked when the number of paths between source and dest with an observed
	// intermediate node is at least the number of paths
	boolean flag = false;
	
	AF operation = new AF(gp, source, dest);
    operation.getResult();
     ArrayList<ArrayList> paths = operation.getPaths();
    int evcount = 0;
	for(int i=0;i<paths.size();i++)
	{
		
		ArrayList path = paths.get(i);
		// Indices 0 and size-1 are the source and destination themselves. Only the nodes strictly
		// between them count as evidence on the path.
		// A path adds at most one to evcount; the scan stops at its first observed node.
		final int evcountBefore = evcount;
		for(int j=1; j<path.size()-1 && evcount==evcountBefore; j++)// the first node and end node are source and dest
		{
			ExtendedNode mnode = this.getExtendedNodeWithUniqueIdentifier(path.get(j).toString());
			Observation observation = null;
			
			try{ observation = sc.getObservation(id, mnode.getId());}catch(Exception e){}

			if (observation != null) {
				evcount++;
	           } 
		}

	}
	
	// evcount counts the blocked paths. The method reports blocked once it reaches the path
	// count. With no paths at all, 0 < 0 is false, so it also reports blocked.
	if(evcount<paths.size())
		flag = false;
	else
		flag = true;
	return flag;
}


// construct the edge list from extended node list 
    private List set_edgeList(List nodes)throws ExtendedBNException
{
	List lst = new ArrayList();
	for(int i=0; i<nodes.size(); i++)
	{
		ExtendedNode node = (ExtendedNode) nodes.get(i);
		List pnodes = getParentNodes(node);
		if(pnodes.size()!=0)
		{
			for(int j=0; j<pnodes.size(); j++)
			{
				ExtendedNode pnode = (ExtendedNode) pnodes.get(j);
				// Edges are encoded as "parentIndex-childIndex" using the mid values. For example,
				// a parent at index 2 with a child at index 5 gives "2-5". Duplicate edges are
				// dropped.
				String str = pnode.mid+"-"+node.mid;
				if(!str_exist(str,lst))
				  lst.add(str);
			}
		}
		
	}
	
	return lst;
}

// check if str1 exist in a list 
    private boolean str_exist(String str1,List lst)
{
	boolean flag = false;
	for(int i=0; i<lst.size(); i++)
	{
		if(lst.get(i).equals(str1))
		{
			flag = true;
			return flag;
		}
	}
	
	return flag;
}
    
    private boolean containNode(ExtendedNode node, List lst) throws ExtendedNodeNotFoundException
{
	boolean flag = false;
	
	for(int i=0; i<lst.size(); i++)
	{
		ExtendedNode n =(ExtendedNode)lst.get(i);
		if (n.getConnNodeId().equals(node.getConnNodeId()))
		{
			flag = true;
			return flag;
		}
		
	}
	return flag;
}
    
    //compare two lists to find common nodes
    private List find_commonNodes(List list1,List list2)
{
	List nodelist = new ArrayList();
	
	for(int i=0; i<list1.size(); i++)
	{
		ExtendedNode node1 = (ExtendedNode) list1.get(i);
		for(int j=0; j<list2.size(); j++)
		{
			ExtendedNode node2 = (ExtendedNode) list2.get(j);
			if(node1.getConnNodeId().equals(node2.getConnNodeId()))
			{
				nodelist.add(node1);
			}
			
		}
	}
	return nodelist;
}

    // get all the ancestors of a node recursively
    public List getAntecedants(ExtendedNode node) throws ExtendedBNException{
	// Recurses through parents with no visited set, so it depends on the network being acyclic.
	// Nodes with the same connected id are merged by add_nodes, so the result holds no duplicates.
	List lst = this.getParentNodes(node);
	if(lst.size()!=0)
	{
		for(int j=0; j<lst.size(); j++)
		{
			ExtendedNode pnode = (ExtendedNode) lst.get(j);
			List lst1 = getAntecedants(pnode);
			lst = add_nodes(lst,lst1);
		}
	}
	return lst;
}

    public boolean nodeIsOrHasDescendant(String nodeId, String checkId) throws ExtendedBNException{
    	// A node counts as its own descendant here, and ids are compared case-insensitively.
    	if(nodeId.equalsIgnoreCase(checkId)) return true;
    	String[] childIds;
		try {
			childIds = connBN.getChildrenIds(nodeId);
		} catch (CoreBNException ex) {
			throw new ExtendedNodeNotFoundException("Node with id `"+nodeId+"` not found", ex);
		}
		for(String childId: childIds){
			if(nodeIsOrHasDescendant(childId, checkId)) return true;
		}
		return false;
    }
    
    
    public List getDescendents(ExtendedNode node) throws ExtendedBNException{
	// Same recursion as getAntecedants, but over children. It also relies on acyclicity and
	// deduplicates by connected id.
	List lst = this.getChildNodes(node);
	if(lst.size()!=0)
	{

		for(int j=0; j<lst.size(); j++)
		{
			ExtendedNode pnode = (ExtendedNode) lst.get(j);
			List lst1 = getDescendents(pnode);
			lst = add_nodes(lst,lst1);
		}
	}
	return lst;
}

    public List add_nodes(List lst1,List lst2) throws ExtendedNodeNotFoundException{
	for(int i=0; i<lst2.size(); i++)
	{
		ExtendedNode node = (ExtendedNode) lst2.get(i);
		// Membership is tested by connected id, not by object identity. The same node reached by
		// two routes is added only once.
		if(!containNode(node,lst1))
		{
			lst1.add(node);
		}
	}
	return lst1;
}
    
	/**
	 * Confidence for the NPT's of this ExtendedBN
	 */
	public double getConfidence() {
		return confidence;
	}

	/**
	 * Sets the confidence; values outside [0, 1] are ignored
	 */
	public void setConfidence(double confidence) {
		// Values outside [0, 1] leave the confidence unchanged.
		if(confidence>=0 && confidence<=1){
			this.confidence = confidence;
		}
	}

	/**
	 * Keep this array in String.compareTo order: capitalised names first, then lowercase.
	 * isReservedKeyword binary-searches it, and checkExpressions uses it to reject parent ids that
	 * clash with parser function or constant names.
	 */
	public static final String [] RESERVED_KEYWORDS = {
		"Beta","BetaPert","Binomial","ChiSquared","Exponential","ExtremeValue","Gamma","Geometric",
		"Hypergeometric","LIST","LogNormal","Logistic","NegativeBinomial","Normal","Poisson","Student",
		"TNormal","Triangle","UDivide","UMinus","UPlus","Uniform","Weibull","abs",
		"acos","acosh","arg","asin","asinh","atan","atan2","atanh","avg","binom","ceil","cmod","complex",
		"conj","cos","cosec","cosh","cot","e","exp","false","floor","i","if","im","intcont","internal_int_contDiscretePoint","lg",
		"ln","log","max","mfromn","min","mixminmax","mod","noisyand","noisyor","pi","polar",
		"pow","rand","re","rint","round","sec","signum","sin","sinh","sqrt",
		"str","sum","tan","tanh","true","val","vsum","wmax","wmean","wmin","xor"};
	
	public int nodeGetAncestorsCount(ExtendedNode node) throws ExtendedBNException {
		HashSet<ExtendedNode> ancestors = new HashSet<>();
		nodeAncestorsToSet(node, ancestors);
		return ancestors.size();
	}

	public void nodeAncestorsToSet(ExtendedNode node, HashSet<ExtendedNode> ancestors) throws ExtendedBNException {
		for(ExtendedNode parent_node: (List<ExtendedNode>)getParentNodes(node)){
			ancestors.add(parent_node);
			nodeAncestorsToSet(parent_node,ancestors);
		}
	}
	
	public void nodeDescendantsToSet(ExtendedNode node, HashSet<ExtendedNode> descendants) throws ExtendedBNException {
		for(ExtendedNode child_node: (List<ExtendedNode>)getChildNodes(node)){
			descendants.add(child_node);
			nodeDescendantsToSet(child_node,descendants);
		}
	}
	
	public void nodeRelativesToSet(ExtendedNode node, HashSet<ExtendedNode> relatives) throws ExtendedBNException {
		List<ExtendedNode> rls = getChildNodes(node);
		rls.addAll(getParentNodes(node));
		for(ExtendedNode rls_node: rls){
			// The contains check stops the traversal from bouncing between parent and child
			// forever. This walk ignores edge direction.
			if(!relatives.contains(rls_node)){
				relatives.add(rls_node);
				nodeRelativesToSet(rls_node,relatives);
			}
		}
	}
	
	public boolean nodeHasAncestor(ExtendedNode node, ExtendedNode search_for) throws ExtendedBNException {
		boolean found=false;
		for(ExtendedNode parent_node: (List<ExtendedNode>)getParentNodes(node)){
			if(parent_node.equals(search_for)) return true;
			// Once found is true, the || short-circuits and the remaining parents are no longer
			// searched recursively.
			found = found || nodeHasAncestor(parent_node,search_for);
		}
		return found;
	}

	public boolean nodeHasDescendant(ExtendedNode node, ExtendedNode search_for) throws ExtendedBNException {
		boolean found=false;
		for(ExtendedNode child_node: (List<ExtendedNode>)getChildNodes(node)){
			if(child_node.equals(search_for)) return true;
			// Once found is true, the || short-circuits and the remaining children are no longer
			// searched recursively.
			found = found || nodeHasDescendant(child_node,search_for);
		}
		return found;
	}
	
	public List<ExtendedNode> getRootNodes() throws ExtendedBNException{
		ArrayList list = new ArrayList<>();
		for(ExtendedNode en: (List<ExtendedNode>)getExtendedNodes()){
			if(!en.hasParents()) list.add(en);
		}
		return list;
	}
	
	public List<ExtendedNode> getLeafNodes() throws ExtendedBNException{
		ArrayList list = new ArrayList<>();
		for(ExtendedNode en: (List<ExtendedNode>)getExtendedNodes()){
			if(getChildNodes(en).isEmpty()) list.add(en);
		}
		return list;
	}
	
	public static boolean isReservedKeyword(String string){
		// RESERVED_KEYWORDS must stay sorted in plain String order, because binarySearch is used
		// here. Uppercase letters sort before lowercase, so "xor" must stay last and "Beta" first.
		// An entry added out of order makes lookups silently miss. The input is trimmed first, so
		// " pi " still matches "pi".
		return Arrays.binarySearch(RESERVED_KEYWORDS, string.trim())>=0;
	}
	
	public List<ExtendedNode> getSimulationNodes(){
		return (List) getExtendedNodes().stream()
				.filter(node-> node instanceof ContinuousEN && !(node instanceof RankedEN))
				.filter(node-> ((ContinuousEN)node).isSimulationNode())
				.collect(Collectors.toList());
	}
	
	public List<ExtendedNode> getContinuousNonSimulationNodes(){
		return (List) getExtendedNodes().stream()
				.filter(node-> node instanceof ContinuousEN && !(node instanceof RankedEN))
				.filter(node-> !((ContinuousEN)node).isSimulationNode())
				.collect(Collectors.toList());
	}
	
	public void convertToSimulationNodes(List<ExtendedNode> list){
		for(ExtendedNode node: list){
			try {
				ContinuousEN.convertToSimulation((ContinuousEN)node,true);
			} catch (Exception e) {
			}
		}
	}
	
	public <T extends ExtendedNode> List<ExtendedNode> getNodesOfType(Class<T> clazz){
		return (List) getExtendedNodes().stream()
				.filter(node-> clazz.isInstance(node))
				.collect(Collectors.toList());
	}
	
	/**
	 * Determines whether node is likely to need any expressions definitions;
	 * to be checked before running deeper checks
	 * @param node
	 * @return returns true if the node is missing expressions
	 */
	public boolean extendedNodeIsMissingExpressions(ExtendedNode node){
		if(node.getFunctionMode() == 0){
			List<ExtendedNode> parents = new ArrayList<>();
			try {
				parents = getParentNodes(node);
			} catch (ExtendedBNException ex) {
				if(Environment.DEBUG)
					ex.printStackTrace(Environment.err());
			}
			List<ExtendedNode> simParents = parents.stream()
					.filter(en -> en instanceof ContinuousEN && !(en instanceof RankedEN))
					.filter(en -> ((ContinuousEN)en).isSimulationNode())
					.collect(Collectors.toList());
			// A mode 0 node with any simulation parent needs an expression, so it is reported as
			// missing one.
			if(!simParents.isEmpty())
				return true;
		}else if( node.getFunctionMode() == 1
				&&(	node.getCurrentNodeFunction() == null
					|| node.getCurrentNodeFunction().getParameters().isEmpty()))
		{
			return true;
		}else if(node.getFunctionMode() == 2)
		{
			if(node.getPartitionedExpressions()== null
				|| node.getPartitionedExpressions().isEmpty())
			{
				return true;
			}
			// Same product rule: for example, partitioning parents with 2 and 2 states need 4
			// functions. Fewer functions than that means expressions are missing.
			int numOfPartitions = node.getCurrentPartitionedParentModelNodes().stream()
					.map(ExtendedNode::getExtendedStates)
					.map(List::size)
					.reduce(1, (a,b)->a*b);

			if(numOfPartitions > node.getCurrentPartitionedModelNodeFunctions().size()){
				return true;
			}
		}
		return false;
	}
}
