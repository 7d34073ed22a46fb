/*
 * Prepares an extended Bayesian network and a table of observations for EM parameter learning, and
 * writes learned parameters back into the network's nodes. The constructor matches data columns
 * against node alt IDs and drops columns with no node. It then builds one EMNPT per node, plus a
 * second EMNPT for nodes flagged containPNPT; each holds zeroed or prior tables, type codes and
 * the data column indices of the node's family. checkDataVSModelStates validates cell values, and
 * setInitNormConstant propagates into mm and fixes the clique used for evidence probability. The
 * family-distribution methods then read joint potentials from mm's cliques and reorder them into
 * EMNPT order, and the update methods write tables or Gaussian parameters into nodes. Evidence
 * goes into a hidden temporary scenario that removeTempScenario detaches from the model.
 */
package uk.co.weltevik.minerva.util.EM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.weltevik.minerva.model.MessagePassingLinkException;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.PropagationException;
import uk.co.weltevik.minerva.model.PropagationTerminatedException;
import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNClique;
import uk.co.weltevik.minerva.model.corebn.CoreBNCliqueList;
import uk.co.weltevik.minerva.model.corebn.CoreBNException;
import uk.co.weltevik.minerva.model.corebn.CoreBNInconsistentEvidenceException;
import uk.co.weltevik.minerva.model.corebn.CoreBNJunctionTree;
import uk.co.weltevik.minerva.model.corebn.CoreBNNode;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeList;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeNotFoundException;
import uk.co.weltevik.minerva.model.corebn.CoreBNNotCompiledException;
import uk.co.weltevik.minerva.model.extendedbn.BooleanEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentDataVsModelStatesException;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentDataVsModelVariablesException;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.LabelledEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.model.scenario.ScenarioList;
import uk.co.weltevik.minerva.model.scenario.ScenarioNotFoundException;
import uk.co.weltevik.minerva.util.EM.util.EMNPT;
import uk.co.weltevik.minerva.util.io.FileHandlingException;

/**
 * The EM class contains methods that perform parameter learning for a
 * user-specified Extended BN model with user provided discrete data.
 *
 */
public class DiscreteEM {

	/**
	 * Prefix that marks scenarios created here; clearOtherTempScenarios deletes every scenario
	 * whose short name starts with it, so user scenarios must not use it.
	 */
	public static final String SCENARIO_TEMP_NAME_BASE = "EM_temp_scenario_";
	
	/**
	 * The model containing the Extended Bayesian network (BN) for which
	 * parameters (probability distributions) are learned.
	 */
	public volatile Model m, mm;
	/**
	 * File name passed to the main constructor; it is only stored here.
	 */
	public String modelName;
	/**
	 * Network whose nodes are learned; every lookup by alt ID or ID goes through it, while mm
	 * holds the propagated copy used for cliques.
	 */
	public ExtendedBN ebn;
	/**
	 * Temporary scenario that receives hard and real observations; removeTempScenario sets it to
	 * null, after which the observation methods cannot be used.
	 */
	public Scenario scenario;
	/**
	 * The nodes for which the parameters should be learned.
	 */
	public List<String> nodeList;
	/**
	 * The random variables/nodes, described by the probability tables specified
	 * by the user, for which the parameters will be learned by applying the EM
	 * algorithm.
	 */
	public volatile List<EMNPT> NPTlist;
	/**
	 * Extra EMNPTs built by createPNPT, one for each node whose main EMNPT has containPNPT set, in
	 * the same relative order as NPTlist.
	 */
	public List<EMNPT> pNPTlist;
	/**
	 * Divisor for both evidence-probability methods; it stays 0 until a caller assigns it,
	 * typically from the value setInitNormConstant returns.
	 */
	public float initNormConstant;
	/**
	 * Node alt IDs in getExtendedNodes order; index i here matches index i in nodeIDs, and the
	 * per-node loops rely on this pairing.
	 */
	public List<String> nodeNames = new ArrayList<String>();
	/**
	 * Numeric node IDs, filled by getNodeIDs in the same node order as nodeNames.
	 */
	public List<Integer> nodeIDs = new ArrayList<Integer>();
	/**
	 * State count of each node, appended by getAllStateNames in nodeIDs order.
	 */
	private List<Integer> nodeStates = new ArrayList<Integer>();
	/**
	 * Parent counts appended per node; both setParentsNumbers and getAllParentNodeNames append to
	 * it.
	 */
	public List<Integer> nodeParents = new ArrayList<Integer>();
	/**
	 * Flat list of every node's state names, concatenated in node order; nodeStates gives the
	 * length of each node's run.
	 */
	private List<String> allNodesStates = new ArrayList<String>();
	/**
	 * Flat list of every node's parent alt IDs, concatenated in node order.
	 */
	private List<String> allNodesParents = new ArrayList<String>();
	/**
	 * Row-major probabilities copied from nodes whose type code is 3 as createNPT meets them,
	 * concatenated across nodes.
	 */
	public List<Double> priorProbs = new ArrayList<Double>();
	public List<Double> EMprobs = new ArrayList<Double>();
	/**
	 * Cell text that marks a missing observation; it is accepted as a valid value for any checked
	 * column.
	 */
	private String missingValue;
	/**
	 * Weight given to the prior table when blending; applyConfidenceInModel overwrites it with the
	 * network confidence.
	 */
	private double priorConfidence;
	/**
	 * Observations; row 0 of obsDataArray is the header of variable names and rows 1 up to
	 * getCounterRow() minus 1 hold values.
	 */
	private Data data;
	/**
	 * One list of discrete-ancestor alt IDs per node that has any; the constructor copies it to
	 * the static Model.emdscnames when it is not empty.
	 */
	public List<ArrayList> dscnames = new ArrayList<ArrayList>();
	/**
	 * Set to true by setInitNormConstant when the connected core network is not compiled and the
	 * potentials come from mm.EMCliques.
	 */
	public boolean ddinvolved = false;
	/**
	 * Index of the first largest clique of the compiled junction tree, chosen in
	 * setInitNormConstant and reused by getProbabilityOfEvidence so both sums use the same clique.
	 */
	public int biggestCl = 0;
	/**
	 * Alt IDs of nodes that are not learned: nodes flagged unaltered, plus Gaussian nodes that
	 * createNPT finds it cannot represent.
	 */
	public List<String> fixedNodesPermanently = new ArrayList<>(); 
	/**
	 * Data column names with no matching node; filled by checkDataVSmodelVariables and then
	 * removed from data by the constructor.
	 */
	public final List<String> varsInDataNotInModel = new ArrayList<>();
	/**
	 * Each entry is {column, row, cell text, "[min - max]"} for a numeric cell that failed to
	 * parse or fell outside the node's range.
	 */
	private List<Object[]> incorrectNumericStates = new ArrayList<Object[]>();
	/**
	 * Each entry is {column, row, cell text, allowed state names} for a discrete cell matching no
	 * state.
	 */
	private List<Object[]> incorrectDiscreteStates = new ArrayList<Object[]>();
	/** For each node store information about what NPT is being used (learned by EM or defined by user)*/
	public Map<Integer, Integer> nptSourceLabels = new HashMap<Integer, Integer>();
	/**
	 * Stored by the main constructor; setInitNormConstant sets Model.BINARY_FACTORIZATION to true
	 * whatever this holds.
	 */
	private boolean binaryFactorisation;
	/**
	 * The order of steps matters: the scenario needs m, nodeNames must be filled before the data
	 * check, and unmatched columns must go before any EMNPT is built, because createNPT maps
	 * family members to column indices from the current data header.
	 */
	public DiscreteEM(Model model, ExtendedBN extendedBN, String missingValue, double priorConfidence, Data data, String modelFileName, boolean binaryFactorisation
			) throws ExtendedBNException, CoreBNException, CoreBNNotCompiledException, CoreBNInconsistentEvidenceException, PropagationException, MessagePassingLinkException, InconsistentEvidenceException, PropagationTerminatedException, EMLearningException {
		// Assigned before EMLogger reads the logging flag from it and before
		// initializeTempScenario adds a scenario to it.
		this.m = model;
		this.modelName = modelFileName;
		EMLogger.emLogging = m.isEMLogging();
		this.ebn = extendedBN;
		this.initializeTempScenario();
		this.missingValue = missingValue;
		this.priorConfidence = priorConfidence;
		this.data = data;
		this.binaryFactorisation = binaryFactorisation;
		// obtain all the node altIDs and store them in the nodeList
		this.nodeList = getNodeAltIDs();
		this.NPTlist = new ArrayList<EMNPT>();
		this.pNPTlist = new ArrayList<EMNPT>();
		//initialise node IDs and number of nodes
		nodeIDs = getNodeIDs(ebn);
		nodeNames = getNodeAltIDs(ebn);
		// Find data variables missing from the model and collect the nodes fixed by the user.
		fixedNodesPermanently = checkDataVSmodelVariables();
		// Retain in the data only the columns corresponding to model variables (removing the ones not in model). 
		data.removeCols(varsInDataNotInModel);
		// For a node with containPNPT set, its extra EMNPT is built right after the main one and
		// receives it, because createPNPT reads that EMNPT's PNPType.
		for (String nodename : nodeList) {
			EMNPT cnpt = createNPTwithAltID(nodename);
			this.NPTlist.add(cnpt);
			if (cnpt.containPNPT == true) {
				this.pNPTlist.add(createPNPTwithAltID(nodename, cnpt));				
			}
		}
		if(!dscnames.isEmpty()){ 
			// Publishes the discrete-ancestor lists through a static field of Model, so the last
			// DiscreteEM built with a non-empty list sets what every Model sees.
			Model.emdscnames = dscnames;
		}
		// initialize the parents numbers for each node
		setParentsNumbers();
		// initialise the state names for each node
		getAllStateNames();
		// initialise the parent node names for each node
		getAllParentNodeNames();
        
	}

	/**
	 * Loads the model from a file and learns the first network in it; unlike the main constructor
	 * it sets no data, missing value, prior confidence or pNPTlist, and it does not compare data
	 * with the model.
	 */
	@Deprecated
	public DiscreteEM(String fileLocation) throws FileHandlingException, PropagationException, CoreBNException, MessagePassingLinkException, InconsistentEvidenceException, PropagationTerminatedException, ExtendedBNException, CoreBNInconsistentEvidenceException, EMLearningException {
		this.m = Model.load(fileLocation);

		EMLogger.emLogging = m.isEMLogging();
		this.ebn = m.getExtendedBNAtIndex(0);
		this.initializeTempScenario();
		// obtain all the node altIDs and store them in the nodeList
		this.nodeList = getNodeAltIDs();
		this.NPTlist = new ArrayList<EMNPT>();
		for (String nodename : nodeList) {
			EMNPT cnpt = createNPTwithAltID(nodename);
			this.NPTlist.add(cnpt);
		}

		//initialise node IDs and number of nodes
		nodeIDs = getNodeIDs(ebn);

		nodeNames = getNodeAltIDs(ebn);
		// initialize the parents numbers for each node
		setParentsNumbers();
		// initialise the state names for each node
		getAllStateNames();

		// initialise the parent node names for each node
		getAllParentNodeNames();
	}

	public Model getModel() {
		return m;
	}

	/**
	 * Returns the parents' alt IDs in the order ebn.getParentNodes gives them; that order defines
	 * the column order of the parent combinations elsewhere.
	 */
	public static List<String> getParentNodeAltID(ExtendedBN ebn, ExtendedNode plen) throws ExtendedBNException {
		List<ExtendedNode> parNodeList = ebn.getParentNodes(plen);
		List<String> parNodeNames = new ArrayList<String>();
		for (ExtendedNode en : parNodeList) {
			parNodeNames.add(en.getConnNodeId());

		}
		return parNodeNames;
	}

	/**
	 * <p>Get all parent node names for each node in the model and print or
	 * return them.</p>
	 *
	 * @return A String representation of all parent node names for each node in
	 * the ExtendedBayesianNetwork
	 */
	private String getAllParentNodeNames() throws ExtendedNodeNotFoundException, ExtendedBNException {
		// The built string is returned for display, while the real effect is appending to
		// allNodesParents and nodeParents in nodeIDs order.
		String allParents = "";
		for (int i = 0; i < nodeIDs.size(); i++) {

			ExtendedNode en = this.ebn.getExtendedNode(nodeIDs.get(i));
			// nodeIDs and nodeNames are indexed with the same i, so both lists must list nodes in
			// the same order.
			List<String> currentParentNodeNames = getParentNodeAltID(this.ebn, en);
			allParents = allParents + ("\nParent node/s for node " + nodeNames.get(i) + " :" + currentParentNodeNames);
			allNodesParents.addAll(currentParentNodeNames);
			nodeParents.add(currentParentNodeNames.size());
		}

		return allParents;
	}

	private String getAllStateNames() throws ExtendedNodeNotFoundException, ExtendedBNException {
		// Like getAllParentNodeNames: the text is only for display, and the node's state count is
		// appended to nodeStates so allNodesStates can be split per node.
		String allStates = "";
		for (int i = 0; i < nodeNames.size(); i++) {
			ExtendedNode en = this.ebn.getExtendedNode(nodeIDs.get(i));
			List<String> currentNodeStates = getStateName(en);
			allStates = allStates + ("\nStates for node " + nodeNames.get(i) + " :" + currentNodeStates);
			allNodesStates.addAll(currentNodeStates);
			nodeStates.add(currentNodeStates.size());
		}

		return allStates;
	}

	/**
	 * Returns short descriptions of the node's states in state order; these are the labels data
	 * cells are matched against.
	 */
	public List<String> getStateName(ExtendedNode enode) throws ExtendedNodeNotFoundException {
		List<ExtendedState> stateList = enode.getExtendedStates();
		List<String> stateNames = new ArrayList<String>();
		for (ExtendedState s : stateList) {
			stateNames.add(s.getName().getShortDescription());
		}
		return stateNames;
	}

	/**
	 * Data columns are compared with node alt IDs by exact string equality, so a change in case or
	 * spacing puts a column in varsInDataNotInModel.
	 */
	public List checkDataVSmodelVariables() throws InconsistentDataVsModelVariablesException {
		List<String> fixedNodesPermanently = new ArrayList<>();
		int dSize = data.dataVariables.size();
		int nSize = nodeNames.size();
		for (int i = 0; i < dSize; i++) {
			String d = data.dataVariables.get(i);
			if (!nodeNames.contains(d)) {
				varsInDataNotInModel.add(d);
			}
		}
			if(this.varsInDataNotInModel.isEmpty()){
				EMLogger.append("Data variables correctly match model variables.");
			} else {
			
				EMLogger.append("The following nodes from the dataset have not been found in the model:\n" + 
					this.varsInDataNotInModel.stream().reduce((acc, item) -> acc + ", " + item).get() + ".");
			}
		// Independently of the data, nodes flagged unaltered are collected as fixed and excluded
		// from learning.
		List nodes = this.ebn.getExtendedNodes();
		for(int i =0; i < nodes.size(); i++) {
			ExtendedNode node = (ExtendedNode)nodes.get(i);
			if(node.unaltered) {
					fixedNodesPermanently.add(node.getConnNodeId());
			}
		}		
		return fixedNodesPermanently;
	}
	
	/** Check that data has correct state encoding w.r.t model variables.
	 */
	public void checkDataVSModelStates() throws InconsistentDataVsModelStatesException {
		// Requires data and missingValue, which only the main constructor sets; a column is
		// checked only when its header is a model node.
		boolean stateError = false;
		String[] headerrow = data.obsDataArray[0];
		// Row 0 is the header, so the loops below check rows 1 up to nrow minus 1.
		int nrow = data.getCounterRow();
		for(int varNumber = 0; varNumber < headerrow.length; varNumber++){
			if(nodeList.contains(headerrow[varNumber])){
				ExtendedNode node = this.ebn.getExtendedNode(headerrow[varNumber]);
				// Labelled and ranked nodes check each cell against the state names from the
				// node's EMNPT, with the missing-value token added as one more allowed value.
				if(node instanceof LabelledEN || node instanceof RankedEN) { 
					EMNPT n = this.getNPTwithNodeName(headerrow[varNumber]);
					List<String> states = n.getChildStates();
					// A copy is made so that adding the missing-value token does not change the
					// EMNPT's own state list.
					List<String> checkStates = new ArrayList<>(states.size());
					for(String s : states) {
						checkStates.add(s);
					}
					checkStates.add(this.missingValue);
					// The comparison ignores case, so "High" and "high" both match a state named
					// "HIGH".
					for(int row = 1; row < nrow; row++){
						if(!(checkstate(checkStates, data.obsDataArray[row][varNumber]))){
							incorrectDiscreteStates.add(new Object[]{headerrow[varNumber], row, data.obsDataArray[row][varNumber], states}); 
							stateError = true;
						}
					}
				} else if(node instanceof IntegerIntervalEN) {
						// Integer interval nodes accept any integer from the lower bound of the
						// first state to the upper bound of the last; with states [0-10] and
						// [10-20], "15" passes, while "25" and "x" are recorded.
						for(int row = 1; row < nrow; row++){
							if(!(this.missingValue.equals(data.obsDataArray[row][varNumber]))) {
								double min = ((ExtendedState) node.getExtendedStates().get(0)).getRange().getLowerBound();
								double max = ((ExtendedState) node.getExtendedStates().get(node.getExtendedStates().size()-1)).getRange().getUpperBound();
								int value = Integer.MIN_VALUE;
								try {
									// A cell that does not parse is recorded and the range test is
									// skipped for it.
									value = Integer.parseInt(data.obsDataArray[row][varNumber]);
								} catch (NumberFormatException ex) {
									this.incorrectNumericStates.add(new Object[] {headerrow[varNumber], row, data.obsDataArray[row][varNumber], String.format("[%s - %s]", min, max)});
									continue;
								}
								if(value < min || value > max) {
									this.incorrectNumericStates.add(new Object[] {headerrow[varNumber], row, data.obsDataArray[row][varNumber], 
											String.format("[%s - %s]", min, max)});
								}
							}
						}
				} else if(node instanceof ContinuousIntervalEN) {
					// Continuous interval nodes follow the integer rule but parse as double, so
					// "1.5" is accepted within range.
					for(int row = 1; row < nrow; row++){
						if(!(this.missingValue.equals(data.obsDataArray[row][varNumber]))) { // skip missing values 
							double min = ((ExtendedState) node.getExtendedStates().get(0)).getRange().getLowerBound();
							double max = ((ExtendedState) node.getExtendedStates().get(node.getExtendedStates().size()-1)).getRange().getUpperBound();
							double value = Double.NaN;
							try { 
								value = Double.parseDouble(data.obsDataArray[row][varNumber]);
							} catch (NumberFormatException ex) {
								this.incorrectNumericStates.add(new Object[] {headerrow[varNumber], row, data.obsDataArray[row][varNumber], String.format("[%s - %s]", min, max)});
								continue;
							}
							if(value < min || value > max) {
								this.incorrectNumericStates.add(new Object[] {headerrow[varNumber], row, data.obsDataArray[row][varNumber],String.format("[%s - %s]", min, max)});
							}
						}
					}
				}
			}
		}
		// Numeric errors are reported before discrete ones, so discrete errors appear only when
		// every numeric cell passed.
		if(!this.incorrectNumericStates.isEmpty()){
			// With up to 4 bad cells each one is listed with its row and the allowed range; with 5
			// or more only the distinct column names are listed, which keeps the message short.
			if(this.incorrectNumericStates.size() < 5) {
				throw new InconsistentDataVsModelStatesException("Data do not match the states of the "
						+ "numeric variable in the model:\n" + this.incorrectNumericStates.stream().map(e -> String.format("%s: row: %s, "
						+ "data is: \"%s\", the states in the model are: %s", e[0],e[1],e[2], e[3])).
						reduce((acc, item) -> acc + ",\n" + item).get() + ".");
			} else {
				throw new InconsistentDataVsModelStatesException("Data do not match the states "
						+ "of the numeric variable in the model:\n" + 
						this.incorrectNumericStates.stream().map(e -> e[0]).distinct().reduce((acc, item) -> acc + ", " + item).
						get() + ".\n" + "Please make sure that you have set the correct missing value encoding prior to loading the data\n"
								+ "and that these variables contain numeric values.");
			}
		}
		// The same 4-or-fewer versus 5-or-more rule applies to discrete cells.
		if(!this.incorrectDiscreteStates.isEmpty()){
			if(this.incorrectDiscreteStates.size() < 5) {
				throw new InconsistentDataVsModelStatesException("Data do not match the states of "
						+ "the variable in the model:\n" + this.incorrectDiscreteStates.stream().
						map(e -> String.format("%s: row: %s, data is: \"%s\", "
								+ "the states in the model are: %s", e[0], e[1],e[2], e[3])).
						reduce((acc, item) -> acc + ",\n" + item).get() + ".");
			} else {
				throw new InconsistentDataVsModelStatesException("Data do not match the states "
						+ "of the variable in the model for columns:\n" + 
						this.incorrectDiscreteStates.stream().map(e -> e[0]).distinct().reduce((acc, item) -> acc + ", " + item).
						get() + ".\n" + "Please make sure that you have set the "
						+ "correct missing value encoding prior to loading the data.");
			}
		} else {
		// Reached only when no numeric or discrete errors were recorded.
		EMLogger.append("Data correctly match model states.");
		EMLogger.append("----- Ready to perform parameter learning. -----");
		}
	}
	
	/**
	 * <p>This helper method checks whether a state from data does correspond
	 * to a state in the current node of the model.</p>
	 *
	 * @return False if no correspondence is found and True otherwise.
	 * 
	 */	
	private boolean checkstate(List<String> states, String data) {
		// Returns true on the first case-insensitive match; an empty state list returns false.
		boolean flag=false;
		for(int i=0;i<states.size();i++){
		String state=states.get(i);    	
		if(state.equalsIgnoreCase(data)){
		flag=true;
		break;
		}
		if(i==states.size()-1)
		flag=false;
	}
	return flag;
	}
	
	/**
	 * Apply confidence in the model to discrete nodes.
	 * @throws ExtendedNodeNotFoundException 
	 * @throws ExtendedBNException 
	 * @throws MessagePassingLinkException 
	 * @throws InconsistentEvidenceException 
	 * @throws PropagationException 
	 * @throws PropagationTerminatedException 
	 * @throws FileHandlingException 
	 */
	public void applyConfidenceInModel() throws ExtendedNodeNotFoundException, ExtendedBNException, MessagePassingLinkException, InconsistentEvidenceException, PropagationException, PropagationTerminatedException, FileHandlingException {
		// Row 0 of the data is the header, so the sample size is the row count minus one.
		int sampleSize = data.getCounterRow() - 1;
		int JScounter = 0;
		int currentNodeStates = 0;
		int parentsNodesStates = 1;
		// The network's confidence replaces the constructor value and is used for every node whose
		// own confidence is -1.
		priorConfidence = this.ebn.getConfidence();
		// For each discrete node, blend the current NPT with the prior NPT, weighting
		// the prior by the node confidence (or by the network confidence if it is unset).
		for (int n = 0; n < nodeIDs.size(); n++) {
			ExtendedNode en = this.ebn.getExtendedNode(nodeIDs.get(n));
			if(en.unaltered) {
				// putIfAbsent keeps the first label stored for a node, so a label from an earlier
				// call is not replaced.
				nptSourceLabels.putIfAbsent(nodeIDs.get(n), 1); // no additional label - just use 1
			} 
			else if(!(en instanceof BooleanEN) && !(en instanceof LabelledEN)) {
				// Other nodes only get a label derived from the confidence
				if(en.getConfidence() == -1){
					// create a node-specific label saved in the map
					nptSourceLabels.putIfAbsent(nodeIDs.get(n), ExtendedNode.getNptSourceFromConfidence(priorConfidence)); 
				} else {
					nptSourceLabels.putIfAbsent(nodeIDs.get(n), ExtendedNode.getNptSourceFromConfidence(en.getConfidence()));
				}
			} else {
				// parentsNodesStates becomes the number of parent state combinations, the product
				// of the parents' state counts; parents with 2 and 3 states give 6 columns.
				currentNodeStates = getStateNumber(en);
				int parentsNumber = ebn.getParentNodes(en).size();
				List<String> parentNodeName = getParentNodeAltID(this.ebn, en);
				for (int p = 0; p < parentsNumber; p++) {
					ExtendedNode parent = ebn.getExtendedNodeWithUniqueIdentifier(parentNodeName.get(p));
					parentsNodesStates *= getStateNumber(parent);
				}
				if (ebn.getParentNodes(en).size() == 0) {
					// A root node has one column: the prior column is normalised in place and then
					// blended with the node's current row-major table.
					double[] NPT = new double[currentNodeStates];
					float[][] priorNPT = getNPTwithNodeName(en.getConnNodeId()).priorNPT;
					//normalise the prior NPT provided by the PNPT in the input file
					float normalize = 0;
					// Normalising divides each prior entry by the column sum; priors 2 and 6
					// become 0.25 and 0.75.
					for (int q = 0; q < priorNPT.length; q++) {
						normalize += priorNPT[q][0];
					}
					for (int q = 0; q < priorNPT.length; q++) {
						priorNPT[q][0] = priorNPT[q][0] / normalize;
					}
					float[] currentRowMajorNPT = en.getRowMajorNPT();
					double ratio = en.getConfidence();
					
					if (ratio == -1) {
						for (int row = 0; row < currentNodeStates; row++) {
							// The blend is current times (1 minus confidence) plus prior times
							// confidence; current 0.2, prior 0.5 and confidence 0.3 give 0.14 plus
							// 0.15, which is 0.29.
							double prob = currentRowMajorNPT[row] * (1.0f - priorConfidence) + priorNPT[row][0] * priorConfidence;
							NPT[row] = prob;
							// The label is stored inside the row loop, but putIfAbsent keeps only
							// the first.
							nptSourceLabels.putIfAbsent(nodeIDs.get(n), ExtendedNode.getNptSourceFromConfidence(priorConfidence));
						}
					} else {// use value for ratio
						for (int row = 0; row < currentNodeStates; row++) {
							double prob = currentRowMajorNPT[row] * (1.0f-ratio) + priorNPT[row][0] * ratio;
							NPT[row] = prob;
							nptSourceLabels.putIfAbsent(nodeIDs.get(n), ExtendedNode.getNptSourceFromConfidence(ratio));
						}
					}
					en.setNPT(NPT);
				} else {
					// The blended table is indexed [child state][parent combination] and is
					// transposed before it is stored.
					double[][] NPT = new double[currentNodeStates][parentsNodesStates];
					// When the EMNPT was created, priorNPT and NPT referred to the same array, so
					// normalising one here also changes what the other sees unless either was
					// reassigned since.
					float[][] priorNPT = getNPTwithNodeName(en.getConnNodeId()).priorNPT;
					//normalise the prior NPT provided by the PNPT in the input file
					for (int p = 0; p < priorNPT[0].length; p++) {
						float normalize = 0;
						for (int q = 0; q < priorNPT.length; q++) {
							normalize += priorNPT[q][p];
						}
						for (int q = 0; q < priorNPT.length; q++) {
							priorNPT[q][p] = priorNPT[q][p] / normalize;
						}
					}
					//Normalise the columns of the current NPT (uniform where a column sums to zero)
					float[][] currentNPT = getNPTwithNodeName(en.getConnNodeId()).NPT;
					double ratio = en.getConfidence();
					
					for (int x = 0; x < currentNPT[0].length; x++) {
						float normal = 0;
						for (int y = 0; y < currentNPT.length; y++) {
							normal += currentNPT[y][x];
						}
						// A column that sums to zero has no information, so it becomes uniform:
						// with 3 states each entry is set to 1, the sum becomes 3 and each entry
						// becomes 1/3.
						if (normal == 0) {
							for (int z = 0; z < currentNPT.length; z++) {
								currentNPT[z][x] = 1;
								normal += 1;
							}
							for (int z = 0; z < currentNPT.length; z++) {
								currentNPT[z][x] = currentNPT[z][x] / normal;
							}
						} else {
							for (int z = 0; z < currentNPT.length; z++) {
								currentNPT[z][x] = currentNPT[z][x] / normal;
							}
						}
					}
					
					if (ratio == -1) {
						for (int column = 0; column < parentsNodesStates; column++) {
							for (int row = 0; row < currentNodeStates; row++) {
								double prob = currentNPT[row][column] * (1.0f - priorConfidence) + priorNPT[row][column] * priorConfidence;
								NPT[row][column] = prob;
								nptSourceLabels.putIfAbsent(nodeIDs.get(n), ExtendedNode.getNptSourceFromConfidence(priorConfidence));
							}
						}
					} else {
						for (int column = 0; column < parentsNodesStates; column++) {
							for (int row = 0; row < currentNodeStates; row++) {
								double prob = currentNPT[row][column] * (1.0f - ratio) + priorNPT[row][column] * ratio;
								NPT[row][column] = prob;
								nptSourceLabels.putIfAbsent(nodeIDs.get(n), ExtendedNode.getNptSourceFromConfidence(ratio));
							}
						}
					}
					
					// Resetting here is needed because the product accumulates across loop passes;
					// the next node with parents starts again from 1.
					parentsNodesStates = 1;
					List NPTparents = ebn.getParentNodes(en);
					
					// The node expects one row per parent combination, so [child][combination] is
					// turned into [combination][child]; NaN entries are then set to 1.
					NPT = transposeNPT(NPT);
					NPT = checkNaNValues(NPT);
					en.setNPT(NPT, NPTparents);
					
				}
			}
		}

	}
	
	/**
	 * Transpose NPT before saving in the model (columns turned into rows)
	 */
	public double[][] transposeNPT(double[][] table) {
		int rowcount = table.length;
		int colcount = table[0].length;
		double[][] trtable = new double[colcount][rowcount];

		for (int i = 0; i < rowcount; i++) {
			for (int j = 0; j < colcount; j++) {
				trtable[j][i] = table[i][j];
			}
		}
		return trtable;
	}

	/**
	 * Get the alternative IDs of all nodes in the ExtendedBayesianNetwork.
	 *
	 * @return A List of String objects containing the alternative IDs of all
	 * nodes in the ExtendedBayesianNetwork.
	 */
	public List<String> getNodeAltIDs(ExtendedBN ebn) {
		List<ExtendedNode> enodeList = ebn.getExtendedNodes();
		for (ExtendedNode en : enodeList) {
			nodeNames.add(en.getConnNodeId());
		}
		return nodeNames;
	}

	/**
	 * Get the IDs of all nodes in the ExtendedBayesianNetwork.
	 *
	 * @return A List of Integer objects containing the IDs of all nodes in the
	 * ExtendedBayesianNetwork.
	 */
	public List<Integer> getNodeIDs(ExtendedBN ebn) {
		List<ExtendedNode> enodeList = ebn.getExtendedNodes();
		for (ExtendedNode en : enodeList) {
			nodeIDs.add(en.getId());
		}
		return nodeIDs;
	}

	public int getStateNumber(ExtendedNode enode) {
		List<ExtendedState> stateList = enode.getExtendedStates();
		return stateList.size();
	}

	/**
	 * <p>Find out how many parent nodes exist for each node selected and store
	 * it in an ArrayList.</p>
	 */
	public void setParentsNumbers() throws ExtendedNodeNotFoundException, ExtendedBNException {

		for (int i = 0; i < nodeIDs.size(); i++) {

			ExtendedNode en = this.ebn.getExtendedNode(nodeIDs.get(i));
			nodeParents.add(getParentNumber(en));

		}
	}

	public int getParentNumber(ExtendedNode en) throws ExtendedBNException {
		List<ExtendedNode> parentList = ebn.getParentNodes(en);
		return parentList.size();
	}

	/**
	 * <p>Enters hard evidence to a node.</p>
	 *
	 * @param enode The node to enter an observation to.
	 * @param curObs The state of the node at which hard evidence should be
	 * entered.
	 */
	public void enterHardObservation(ExtendedNode enode, String curObs) {

		scenario.addHardEvidenceObservation(ebn.getId(), enode.getId(), enode.getExtendedStateWithIgnoreCaseName(curObs).getId());

	}

	/**
	 * <p>Enters a real value of measurement to a continuous node.</p>
	 *
	 * @param enode The continuous node to enter an observation to.
	 * @param curObs The value of measurement at which real evidence should be
	 * entered.
	 */
	public void enterRealObservation(ExtendedNode enode, Double curObs) {

		scenario.addRealObservation(ebn.getId(), enode.getId(), curObs);

	}

	/**
	 * <p>This helper method returns the names of the parent nodes of the
	 * given node.</p>
	 *
	 * @return A list of the names of the parent nodes.
	 */
	private List<String> getParentNodeNames(ExtendedNode plen) throws ExtendedBNException {
		List<ExtendedNode> parNodeList = ebn.getParentNodes(plen);
		List<String> parNodeNames = new ArrayList<String>();
		for (ExtendedNode en : parNodeList) {
			parNodeNames.add(en.getName().getShortDescription());

		}
		return parNodeNames;
	}
	
	/**
	 * <p>This helper method returns the alternative IDs of the parent nodes
	 * of the given node.</p>
	 *
	 * @return A list of the alternative IDs of the parent nodes.
	 */
	private List<String> getParentNodeAltIDs(ExtendedNode plen) throws ExtendedBNException {
		List<ExtendedNode> parNodeList = ebn.getParentNodes(plen);
		List<String> parNodeNames = new ArrayList<String>();
		for (ExtendedNode en : parNodeList) {
			parNodeNames.add(en.getConnNodeId());

		}
		return parNodeNames;
	}

	/**
	 * <p>This helper method obtains the names of all nodes in an
	 * ExtendedBayesianNetwork.</p>
	 *
	 * @return A list of the names of all ExtendedNodes.
	 */
	public List<String> getNodeNames() {
		List<ExtendedNode> enodeList = ebn.getExtendedNodes();
		List<String> nodeNames = new ArrayList<String>();
		for (ExtendedNode en : enodeList) {
			nodeNames.add(en.getName().getShortDescription());
		}
		return nodeNames;
	}

	/**
	 * Get the alternative IDs of all nodes in the ExtendedBayesianNetwork.
	 *
	 * @return A List containing the alternative IDs of all nodes in the
	 * ExtendedBayesianNetwork as Strings.
	 */
	public List<String> getNodeAltIDs() {
		List<ExtendedNode> enodeList = ebn.getExtendedNodes();
		List<String> nodeNames = new ArrayList<String>();
		for (ExtendedNode en : enodeList) {
			nodeNames.add(en.getConnNodeId());
		}
		return nodeNames;
	}

	private List<String> getStateNames(ExtendedNode enode) throws ExtendedNodeNotFoundException {
		List<ExtendedState> stateList = enode.getExtendedStates();
		List<String> stateNames = new ArrayList<String>();
		for (ExtendedState s : stateList) {
			stateNames.add(s.getName().getShortDescription());
		}
		return stateNames;
	}

	/**
	 * Returns one state-name list per parent, in the same order as getParentNodeAltIDs, so the
	 * product of their sizes is the number of parent combinations.
	 */
	private List<List<String>> getParentStateNames(ExtendedNode node) throws Exception {
		List<String> parentNames = getParentNodeAltIDs(node);
		List<List<String>> parentStateNames = new ArrayList<List<String>>();
		for (String pname : parentNames) {
			ExtendedNode pnode = ebn.getExtendedNodeWithUniqueIdentifier(pname);
			parentStateNames.add(getStateNames(pnode));
		}
		return parentStateNames;
	}
	
	/**
	 * Returns each parent's type code in parent order; createNPT counts codes 1 and 2 as
	 * continuous and code 3 as discrete.
	 */
	private List<Integer> getParentNodeTypes(ExtendedNode node) throws Exception {
		List<String> parnames = this.getParentNodeAltIDs(node);
		List<Integer> partypes = new ArrayList<Integer>();
		for (String pname : parnames) {
			int nodetype = ebn.getExtendedNodeWithUniqueIdentifier(pname).getNodeType();
			partypes.add(nodetype);
		}
		return partypes;
	}

	/**
	 * Linear search by childName; returns null when no EMNPT has that name, which callers that
	 * dereference the result must avoid.
	 */
	public EMNPT getNPTwithNodeName(String nodename) {
		EMNPT node = null;
		for (EMNPT n : NPTlist) {
            if (n.childName.equals(nodename)) {
                return n;
            }
        }
		return node;
	}

	/**
	 * Searches the same field as getNPTwithNodeName, so the two return the same EMNPT for the same
	 * string.
	 */
	public EMNPT getNPTwithNodeAltID(String nodename) {
		EMNPT node = null;
		for (EMNPT n : NPTlist) {
            if (n.childName.equals(nodename)) {
                return n;
            }
        }
		return node;
	}

	/**
	 * Writes the EMNPT's table as given by getNptForWeltevik through enterNPTtoBNModel, which
	 * replaces NaN entries and exact zeros.
	 */
	public void updateNPTinBNModel(String varName) throws ExtendedBNException {
		enterNPTtoBNModel(this.getNPTwithNodeAltID(varName).getNptForWeltevik(), varName);

	}
	
	//updates the model with the learned npt combined with the prior npt
		public void updateNPTinBNModelwithPrior(String varName) throws ExtendedBNException {
			// Like updateNPTinBNModel, but the learned table is combined with the prior as
			// sample-size weighted pseudo-counts before it is stored.
			enterNPTtoBNModelwithPrior(this.getNPTwithNodeAltID(varName).getNptForWeltevik(), varName);

		}

	/**
	 * Changes the array in place, raising exact zeros to 1e-15 so that no state combination gets
	 * probability zero.
	 */
	private double[][] checkNptwithZero(double[][] npt) {
		for (int i = 0; i < npt.length; i++) {
			for (int j = 0; j < npt[0].length; j++) {
				if (npt[i][j] == 0) {
					npt[i][j] = 1e-15;
				}
			}
		}
		return npt;
	}

	/**
	 * Stores the table from the given EMNPT's getUniNptForWeltevik, with the same NaN and zero
	 * replacement as enterNPTtoBNModel.
	 */
	public void updateUniNPTinBNModel(String varName, EMNPT temp) throws ExtendedBNException {
		enterNPTtoBNModel(temp.getUniNptForWeltevik(), varName);
	}

	//update the partition model
	public void updateParaminBNModel_Ga(String varName,List means,List vars) throws ExtendedBNException{
		// Applies only to nodes in function mode 2; partition j receives means.get(j) and
		// vars.get(j) as its two parameters, written as strings.
		ExtendedNode node = ebn.getExtendedNodeWithUniqueIdentifier(varName);
		if(node.getFunctionMode()==2){//partition with gaussian
			int numPartitions = node.getCurrentPartitionedModelNodeFunctions().size();
			List<ExtendedNodeFunction> expressions = new ArrayList<ExtendedNodeFunction>();
			int j;
			for (j = 0; j < numPartitions; j++) {
				ExtendedNodeFunction enf = (ExtendedNodeFunction) node.getPartitionedExpressions().get(j);
				// Only partitions whose function name contains "Normal" are rebuilt and put into
				// the new list that replaces the node's partitioned expressions.
				if (enf.getName().contains("Normal")) {
					List nplist = new ArrayList();
					nplist.add(means.get(j).toString());
					nplist.add(vars.get(j).toString());
					enf = new ExtendedNodeFunction(enf.getName(), nplist);
					expressions.add(enf);
				}
			}
			node.setPartitionedExpressionModelNodes(node.getPartitionedExpressionModelNodes());
			node.setPartitionedExpressions(expressions);
		}
	}

	//update the non-partition model
	public void updateParaminBNModel_Single_Ga(String varName,double mean,double var) throws ExtendedBNException{

		// Applies only to function mode 1; a function whose name lacks "Normal" is set back
		// unchanged.
		ExtendedNode node = ebn.getExtendedNodeWithUniqueIdentifier(varName);
		if(node.getFunctionMode()==1){//none partition with gaussian
			ExtendedNodeFunction enf = node.getCurrentNodeFunction();
			if (enf.getName().contains("Normal")) {
				List nplist = new ArrayList();
				
				// Mean and variance are narrowed to float before being turned into text, so
				// 0.1234567891 is written as "0.12345679".
				float mean_f = (float)mean;
				
				nplist.add(String.valueOf(mean_f));
				
				float var_f = (float)var;
				 
				nplist.add(String.valueOf(var_f));

				enf = new ExtendedNodeFunction(enf.getName(), nplist);
			}
			node.setExpression(enf);
		}

	}

	//for mixed continuous model
	public void updateParaminBNModel_Con_Ga(String varName,String mean,double var) throws ExtendedBNException{

		// The mean arrives as text and is stored as it is, so it may be an expression rather than
		// a number; only the variance is narrowed to float.
		ExtendedNode node = ebn.getExtendedNodeWithUniqueIdentifier(varName);
		if(node.getFunctionMode()==1){//none partition with gaussian
			ExtendedNodeFunction enf = node.getCurrentNodeFunction();
			if (enf.getName().contains("Normal")) {
				List nplist = new ArrayList();
				nplist.add(mean);
                float var_f = (float)var; 
				nplist.add(String.valueOf(var_f));

				enf = new ExtendedNodeFunction(enf.getName(), nplist);
			}
			node.setExpression(enf);
		}

	}

	public void enterNPTtoBNModel(double[][] transposedNPT, String varName) throws ExtendedBNException {
		// The table is expected as one row per parent combination and one column per child state,
		// the shape setNPT takes with the parent list.
		ExtendedNode variable = this.ebn.getExtendedNodeWithUniqueIdentifier(varName);
		transposedNPT = checkNaNValues(transposedNPT);
		transposedNPT = checkNptwithZero(transposedNPT);
		variable.setNPT(transposedNPT, this.ebn.getParentNodes(variable));
	}
	
	//ensure all the NPT saved together as a complete distribution that has prior confidence applied
	public void enterNPTtoBNModelwithPrior(double[][] transposedNPT, String varName) throws ExtendedBNException {
		ExtendedNode variable = this.ebn.getExtendedNodeWithUniqueIdentifier(varName);
		transposedNPT = checkNaNValues(transposedNPT);
		float[][] priorNPT = this.getNPTwithNodeName(varName).priorNPT;
		// N is the row count minus the header row.
		int sampleSize = data.getCounterRow() - 1;
		if (this.ebn.getParentNodes(variable).size() == 0) {
			//Normalise the learned distribution, then apply prior confidence
			double[] NPT = new double[priorNPT.length];
			float normal = 0;
			// For a root node only row 0 of the learned table is used; it is normalised so the
			// weighting mixes two distributions.
			for(int t=0;t<transposedNPT[0].length;t++){
				normal += transposedNPT[0][t];
			}
			for(int w=0;w<transposedNPT[0].length;w++){
				transposedNPT[0][w] = transposedNPT[0][w]/normal;
			}
			for (int row = 0; row < priorNPT.length; row++) {
				double prob = (transposedNPT[0][row] * sampleSize + priorNPT[row][0] * priorConfidence) / (sampleSize + priorConfidence);
				NPT[row] = (float) prob;
			}
			variable.setNPT(NPT);
		} else {
			// Transposing gives [child][combination], the same layout as priorNPT, so both are
			// indexed [row][column] below, then it is transposed back for setNPT.
			transposedNPT = this.transposeNPT(transposedNPT);
			//Apply prior confidence here using the normalized column major npt
			//Normalize the npt learned from EM
			for(int x=0;x<transposedNPT[0].length;x++){
				double normal = 0;
				for(int y=0;y<transposedNPT.length;y++){
					normal += transposedNPT[y][x];
				}
				for(int z=0;z<transposedNPT.length;z++){
					transposedNPT[z][x] = transposedNPT[z][x]/normal;
				}
			}
			//Apply prior confidence to the normalized npt
			for (int column = 0; column < transposedNPT[0].length; column++) {
				for (int row = 0; row < transposedNPT.length; row++) {
					double prob = (transposedNPT[row][column] * sampleSize + priorNPT[row][column] * priorConfidence) / (sampleSize + priorConfidence);
					transposedNPT[row][column] = prob;
					
				}
			}
			transposedNPT = this.transposeNPT(transposedNPT);			
			variable.setNPT(transposedNPT, this.ebn.getParentNodes(variable));
		}
	}

	/**
	 * Convert a float matrix to a double matrix
	 *
	 * @param table The float matrix to convert
	 * @return A double matrix converted from float matrix
	 *
	 */
	public double[][] floatTodoubleMatrix(float[][] table) {
		int rowcount = table.length;
		int colcount = table[0].length;
		double[][] doublematrix = new double[rowcount][colcount];
		for (int w = 0; w < rowcount; w++) {
			for (int h = 0; h < colcount; h++) {
				doublematrix[w][h] = table[w][h];
			}
		}
		return doublematrix;
	}

	/*Check the NPT before updating the node in case it contains NaN values;
	 * NaN entries are replaced by 1.*/
	public double[][] checkNaNValues(double[][] transposedNPT) {
		int rowcount = transposedNPT.length;
		int colcount = transposedNPT[0].length;
		for (int rowind = 0; rowind < rowcount; rowind++) {
			for (int colind = 0; colind < colcount; colind++) {
				if (Double.isNaN(transposedNPT[rowind][colind])) {
					transposedNPT[rowind][colind] = 1;
				}
			}
		}
		return transposedNPT;
	}

	/**
	 * Create an EMNPT object with an ExtendedNode object given.
	 *
	 * @param node The ExtendedNode object for which an EMNPT should be created.
	 * @return EMNPT created from node provided
	 *
	 */
	private EMNPT createNPT(ExtendedNode node) throws EMLearningException  { 
		try {
			String nodeAltID = node.getConnNodeId();
			int nodetype = node.getNodeType();
			// Type codes 1 and 2 are handled the same way from here on.
			if (nodetype == 2) {
				nodetype = 1;
			}
			List<String> states = getStateNames(node);
			List<String> parents = getParentNodeAltIDs(node);
			List<List<String>> parstates = getParentStateNames(node);
			List<Integer> parnodetypes = getParentNodeTypes(node);
			boolean NPTtype = true;
			float[][] initialPar = null;
			float[] rowmajorNPT = null;
			int D=0;
			int C=0;
			// count the continuous (C) and discrete (D) parents
			for(int l=0;l<parnodetypes.size();l++){
				int temp=parnodetypes.get(l);
				if(temp==1||temp==2)
					C=C+1;
				if(temp==3)
					D=D+1;			
			}		
			// For code 3 the node's current table is both the starting estimate and the prior, and
			// its row-major values are added to priorProbs.
			if (nodetype == 3) {
				initialPar = node.getNPT();
				NPTtype = true;
				rowmajorNPT = node.getRowMajorNPT();
				for (int i = 0; i < rowmajorNPT.length; i++) {
					priorProbs.add((double) rowmajorNPT[i]);
				}
			}
			if (nodetype == 1) {
				//partitioned gaussian node whose parents are all discrete
				if(node.getFunctionMode()==2&&D==parnodetypes.size()){
					List penf = node.getPartitionedExpressions();
					int len = penf.size();
					int c = 0;
					for (int i = 0; i < len; i++) {
						ExtendedNodeFunction enf = (ExtendedNodeFunction) penf.get(i);
						if (enf.getName().equals("Normal")) {
							c = c + 1;
						}
					}
					// All partitions must be named exactly "Normal"; if any is not, the node is
					// marked fixed and keeps null tables.
					if (c == len) {
						//compute the parents combinations
						int cc = 1;
						for(int j = 0; j < parstates.size(); j++){
							List pp = (List)parstates.get(j);
							cc = cc * pp.size();					
						}
						initialPar = new float[2][cc];
						for (int j = 0; j < 2; j++) {
							for (int k = 0; k < cc; k++) {
								initialPar[j][k] = (float) 0.0;
							}
						}
						rowmajorNPT = new float[2 * cc];
						for (int j = 0; j < 2 * cc; j++) {
							rowmajorNPT[j] = (float) 0.0;
						}
					}
					else{
						if(this.fixedNodesPermanently.contains(node.getConnNodeId()) == false){
							this.fixedNodesPermanently.add(node.getConnNodeId());
						}
					}
				}
				//some judgments the cond gaussian nodes
				if(node.getFunctionMode()==2&&D<parnodetypes.size()){
					List penf = node.getPartitionedExpressions();
					int len = penf.size();
					int c = 0;
					for (int i = 0; i < len; i++) {
						ExtendedNodeFunction enf = (ExtendedNodeFunction) penf.get(i);
						if (enf.getName().equals("Normal")) {
							c = c + 1;
						}
					}
					if (c == len) {
						int cc = len;
						initialPar = new float[3][cc];
						for (int j = 0; j < 3; j++) {
							for (int k = 0; k < cc; k++) {
								initialPar[j][k] = (float) 0.0;
							}
						}
						rowmajorNPT = new float[3 * cc];
						for (int j = 0; j < 3 * cc; j++) {
							rowmajorNPT[j] = (float) 0.0;
						}
					}
					else{
						if(this.fixedNodesPermanently.contains(node.getConnNodeId()) == false){
							this.fixedNodesPermanently.add(node.getConnNodeId());
						}
					}
				}
				//the judgement of some type of nodes(normal gaussian nodes and conditional gaussian nodes)
				if(node.getFunctionMode()==1){//none partition with gaussian			
					int psize=parnodetypes.size();
					int ccounter=0;
					for(int t=0;t<psize;t++){
						int ptype=parnodetypes.get(t);
						if(ptype==1||ptype==2)
							ccounter = ccounter + 1;
					}	
					// A mode 1 Normal node with no parents gets a zeroed 3 by 1 table.
					if(psize==0){//normal gaussian_the parent nodes are none							
						ExtendedNodeFunction enf = node.getCurrentNodeFunction();
						if (enf.getName().contains("Normal")) {
							initialPar = new float[3][1];
							for (int j = 0; j < 3; j++) {
								for (int k = 0; k < 1; k++) {
									initialPar[j][k] = (float) 0.0;
								}
							}					
							rowmajorNPT = new float[3];
							for (int j = 0; j < 3; j++) {
								rowmajorNPT[j] = (float) 0.0;
							}							
						}
					}
					// A mode 1 Normal node whose parents all have codes 1 or 2 gets a zeroed 2 by
					// 1 table.
					if(ccounter==psize&&psize!=0){//conditional gaussian		
						ExtendedNodeFunction enf = node.getCurrentNodeFunction();
						if (enf.getName().contains("Normal")) {
							int cc =1;
							initialPar = new float[2][cc];
							for (int j = 0; j < 2; j++) {
								for (int k = 0; k < cc; k++) {
									initialPar[j][k] = (float) 0.0;
								}
							}
							rowmajorNPT = new float[2];
							for (int j = 0; j < 2; j++) {
								rowmajorNPT[j] = (float) 0.0;
							}							
						}
					}
				}				
				NPTtype = false;
			}
			if (nodetype == 4) {
				NPTtype = false;
			}
			
			EMNPT nodeprobtable = new EMNPT(nodeAltID, parents, states, parstates, nodetype, parnodetypes,
					rowmajorNPT, NPTtype);
			nodeprobtable.NPT = initialPar;
			// priorNPT and NPT point to the same array at this point, so an in-place change to
			// either changes both.
			nodeprobtable.priorNPT = initialPar;
			nodeprobtable.rowMajorNPT = rowmajorNPT;
			// PNPType records the parent mix: 1 when every parent is continuous, 3 when every
			// parent is discrete, 2 when both kinds are present; it is left untouched for a node
			// without parents.
			if(C!=0&&C==parnodetypes.size()){//all parents continuous
				nodeprobtable.PNPType=1;	
			}
			if(D!=0&&D==parnodetypes.size()){//all parents discrete
				nodeprobtable.PNPType=3;	
			}
			if(C!=0&&D!=0&&C<parnodetypes.size()&&D<parnodetypes.size()){//mixed parents
				nodeprobtable.PNPType=2;	
			}			
			// For continuous or mixed parents the discrete ancestors reachable through continuous
			// nodes are gathered; this also applies to discrete nodes that have continuous
			// parents.
			if(nodeprobtable.PNPType==1||nodeprobtable.PNPType==2){
				List pnodes=new ArrayList();
				List dpnodes=new ArrayList();				
				for(int s=0;s<ebn.getParentNodes(node).size();s++){
					ExtendedNode ppnode=(ExtendedNode)ebn.getParentNodes(node).get(s);
					if(ppnode instanceof ContinuousEN)
						pnodes.add(ppnode);
					if(ppnode instanceof BooleanEN || ppnode instanceof LabelledEN)
						dpnodes.add(ppnode);
				}
				ExtendedNode thisnode = ebn.getExtendedNodeWithUniqueIdentifier(nodeAltID);
				ArrayList dlst = findMydscAnce(thisnode);
				//**keep the discrete ancestor names
				if(!dlst.isEmpty()){
					dscnames.add(dlst);
					nodeprobtable.dscnames = dlst;
				}
				// A mixed-parent node with more discrete ancestors than direct Boolean or labelled
				// parents is moved to PNPType 4.
				if(nodeprobtable.PNPType==2&&dpnodes.size()<dlst.size()){//we have discrete ancestors					
					nodeprobtable.PNPType=4;
				}
			}
			
			// Nodes of code 1 or 2 with parents need the extra EMNPT that createPNPT builds, which
			// this flag requests.
			if(nodetype==1&&NPTtype==false&&parents.size()!=0){//NE nodes
				nodeprobtable.containPNPT=true;	
			}
			// Counts are set up only when a table exists, so nodes that got null tables are
			// skipped.
			if (nodeprobtable.NPT != null) nodeprobtable.initialiseCounts();

			String[] head=data.obsDataArray[0];
			List<Integer> pcs=new ArrayList<Integer>();//a list of the columns that belong to the node and parents
			List<String> pc=parents;
			// The child name is appended to the list object that also holds the parents, so column
			// indices are collected in parent order with the child last.
			pc.add(nodeprobtable.childName);
			for(int z=0;z<pc.size();z++){
				String name=pc.get(z);
				// Every header position equal to the name is added, so a duplicated column name
				// gives two indices.
				for(int w=0;w<head.length;w++){
					if(name.equals(head[w]))
						pcs.add(w);
				}
			}
			nodeprobtable.pcSequanceinData=pcs;			
			
			return nodeprobtable;
		} catch (Exception ex) {
			if(ex instanceof EMLearningException){
				throw (EMLearningException)ex;
			}
			return null;
		}
	}
	
	
	/**
	 * Returns null unless the node has type code 1 or 2, and also returns null when any exception
	 * is thrown.
	 */
	private EMNPT createPNPT(ExtendedNode node,EMNPT currNPT){
		try{
		String nodeAltID = node.getConnNodeId();
		int nodetype = node.getNodeType();
		if (nodetype == 2) {
			nodetype = 1;
		}
		List<String> states = getStateNames(node);
		List<String> parents = getParentNodeAltIDs(node);
		List<List<String>> parstates = getParentStateNames(node);
		List<Integer> parnodetypes = getParentNodeTypes(node);
		boolean NPTtype = true;
		float[] initialPar = null;
		float[] rowmajorNPT = null;	
			if(nodetype!=1){
				return null;
			}
			if(node.getFunctionMode()==2){
				List penf = node.getPartitionedExpressions();
				int len = penf.size();
				int c = 0;
				int i;
				for (i = 0; i < len; i++) {
					ExtendedNodeFunction enf = (ExtendedNodeFunction) penf.get(i);
					// Here a name that contains "Normal" is enough, whereas createNPT demands an
					// exact "Normal"; with all partitions matching, a zeroed array of one entry
					// per partition is made.
					if (enf.getName().contains("Normal")) { 
						c = c + 1;
					}
				}
				if (c == len) {
					rowmajorNPT = new float[len];	
					for (int j = 0; j < len; j++) {
						rowmajorNPT[j] = (float)0.0;
					}
				}
			}
			
			// A mode 1 node whose main EMNPT has only continuous parents gets one entry plus a
			// zeroed square matrix sized parents plus one, filled in the block below.
			if(node.getFunctionMode()==1&&currNPT.PNPType==1){//none partition with gaussian			
				rowmajorNPT = new float[1];
				rowmajorNPT[0] = (float) 0.0;
			}			
			NPTtype = false;
		EMNPT nodeprobtable = new EMNPT(nodeAltID, parents, states, parstates, nodetype, parnodetypes,rowmajorNPT, NPTtype);
			if(node.getFunctionMode()==1&&currNPT.PNPType==1){	
				CoreBNNode currcoreNode=this.ebn.getConnBN().getNodeWithAltId(nodeAltID);
				CoreBNNodeList parentNodes=currcoreNode.getParentNodes();
				int len=parentNodes.size()+1;//add the node itself
				nodeprobtable.cov_x=new double[len][len];
				for(int i=0;i<len;i++){
					for(int j=0;j<len;j++){
						nodeprobtable.cov_x[i][j]=0.0;
					}					
				}
				// parentNames is rebuilt from the core network's parents, so its order follows the
				// core node rather than the extended network.
				nodeprobtable.parentNames.clear();
				for(int t=0;t<parentNodes.size();t++){
					CoreBNNode pnode=parentNodes.get(t);
					nodeprobtable.parentNames.add(pnode.getAltId());
				}
			}
			nodeprobtable.rowMajorNPT = rowmajorNPT;
			// rowMajorNPT and counterRowMajor are the same array, so updating one changes the
			// other.
			nodeprobtable.counterRowMajor = rowmajorNPT;
			String[] head=data.obsDataArray[0];
			List<Integer> pcs=new ArrayList<Integer>();//a list of the columns that belong to the parents
			// Unlike createNPT, only the parents' columns are collected; the child's column is not
			// added.
			List<String> pc=parents;
			for(int z=0;z<pc.size();z++){
				String name=pc.get(z);
				for(int w=0;w<head.length;w++){
					if(name.equals(head[w]))
						pcs.add(w);
				}
			}
			nodeprobtable.pcSequanceinData=pcs;
			return nodeprobtable;
		}catch(Exception ex){
			return null;
		}
	}	
	
	private EMNPT createNPTwithAltID(String AltID) throws EMLearningException {
		ExtendedNode node = this.ebn.getExtendedNodeWithUniqueIdentifier(AltID);
		return createNPT(node);
	}
	
	private EMNPT createPNPTwithAltID(String AltID,EMNPT currNPT){
		ExtendedNode node = ebn.getExtendedNodeWithUniqueIdentifier(AltID);
		return createPNPT(node,currNPT);
	}
	
	
	/**
	 * Returns the first clique of this.ebn's junction tree that contains the node and all its
	 * parents, or null when no clique holds the whole family.
	 */
	public CoreBNClique getCliqueWithNode(String nodename) throws CoreBNNodeNotFoundException {
		CoreBN cbn = ebn.getConnBN();
		ExtendedNode node = this.ebn.getExtendedNodeWithUniqueIdentifier(nodename);
		CoreBNNode cnode = cbn.getNodeWithAltId(node.getConnNodeId());
		CoreBNNodeList cparents = cnode.getParentNodes();
		// The node is appended to the parent list object so a single containsAll test covers the
		// whole family.
		cparents.add(cnode);
		CoreBNJunctionTree jt = cbn.getJT();
		CoreBNCliqueList clist = jt.getCoreBNCliqueList();
		CoreBNClique cli = null;		
		for (int i = 0; i < clist.size(); i++) {
			CoreBNClique cl = clist.get(i);
			if (cl.getParticipatingNodes().containsAll(cparents)) {
				cli = cl;
				break;
			}			
		}
		return cli;
	}
	//uses the given ebn instead of this.ebn
	public CoreBNClique getCliqueWithNode2(String nodename,ExtendedBN ebn) throws CoreBNNodeNotFoundException {
		CoreBN cbn = ebn.getConnBN();
		ExtendedNode node = ebn.getExtendedNodeWithUniqueIdentifier(nodename);
		CoreBNNode cnode = cbn.getNodeWithAltId(node.getConnNodeId());
		CoreBNNodeList cparents = cnode.getParentNodes();
		cparents.add(cnode);
		CoreBNJunctionTree jt = cbn.getJT();
		CoreBNCliqueList clist = jt.getCoreBNCliqueList();
		CoreBNClique cli = null;
		for (int i = 0; i < clist.size(); i++) {
			CoreBNClique cl = clist.get(i);
			if (cl.getParticipatingNodes().containsAll(cparents)) {
				cli = cl;
				break;
			} 
		}		
		return cli;
	}	
	
	//get clique with junction tree from msp
	public CoreBNClique getCliqueWithNode_impJT(String nodename) throws CoreBNNodeNotFoundException {		
		CoreBN cbn = ebn.getConnBN();
		ExtendedNode node = this.ebn.getExtendedNodeWithUniqueIdentifier(nodename);		
		CoreBNNode cnode = cbn.getNodeWithAltId(node.getConnNodeId());
		if(cnode.impJTclnumber==-1){//not belonged to certain clique
			CoreBNNodeList nlst=new CoreBNNodeList();
			nlst.add(cnode);
			CoreBNClique cl=new CoreBNClique(nlst);
			// Failures while building or filling the one-node clique are ignored, so the returned
			// clique may lack potentials.
			try{
				cl.buildNPT4Clique2();
			}catch(Exception ex){
			}
			try{
			cl.setPotentials(this.floatTodoubleTable(cnode.getMarginals()));
			}catch(Exception ex){
			}
			return cl;
		}
		CoreBNJunctionTree jt = cbn.getJT();
		CoreBNCliqueList clist = jt.getCoreBNCliqueList();
		return clist.get(cnode.impJTclnumber);
	}
	
	//get clique with junction tree from msp, for discrete model	
		public CoreBNClique getCliqueWithNode_impJT_dd(String nodename) throws CoreBNNodeNotFoundException {			
			ExtendedBN tempebn=null;
			try {
				tempebn = mm.getExtendedBN(ebn.getId());
			} catch (ExtendedBNNotFoundException ex) {
				java.util.logging.Logger.getLogger(DiscreteEM.class.getName()).log(Level.SEVERE, null, ex);
			}
			CoreBNNode cnode = tempebn.getConnBN().getNodeWithAltId(nodename);
			CoreBNClique cl=null;
			CoreBNCliqueList clist = mm.EMCliques;			
			CoreBNNodeList nlst=new CoreBNNodeList();
		EMLogger.append("cnode name="+cnode.getAltId()+" "+cnode.impJTclnumber);
			// A node with no assigned clique is read from the first clique that contains it,
			// marginalised to that node alone.
			if(cnode.impJTclnumber==-1){//not belonged to certain clique: marginalise the first clique containing this node
				nlst.add(cnode);				
				for(int j=0;j<clist.size();j++){
					CoreBNClique cl0 = clist.get(j);
					if (cl0.getParticipatingNodes().contains(cnode)) {
						cl=cl0.FactorMarginalization(nlst);
						return cl;
					}
				}
			}
			List parents=null;
			try {
				parents = ebn.getParentNodes(ebn.getExtendedNodeWithUniqueIdentifier(nodename));
			} catch (ExtendedBNException ex) {
				java.util.logging.Logger.getLogger(DiscreteEM.class.getName()).log(Level.SEVERE, null, ex);
			}
			CoreBNNodeList pnodelst=new CoreBNNodeList();
			for(int t=0;t<parents.size();t++){
				ExtendedNode pnode=(ExtendedNode)parents.get(t);
				CoreBNNode pcorenode=tempebn.getConnBN().getNodeWithAltId(pnode.getConnNodeId());	
				pnodelst.add(pcorenode);
			}
			pnodelst.add(cnode);
			// Otherwise the first clique holding the whole family, as tested by containsAll2, is
			// marginalised to the family.
			for(int s=0;s<clist.size();s++){
				CoreBNClique cl0 = clist.get(s);
				if (cl0.getParticipatingNodes().containsAll2(pnodelst)) {
					cl=cl0.FactorMarginalization(pnodelst);
					return cl;
				}
			}
			//combine the cliques that each hold part of the family
			CoreBNClique cli = null;
			// When no single clique holds the family, every clique holding part of it is
			// multiplied into one factor, which is then marginalised to the family.
			for(int k=0;k<clist.size();k++){
				CoreBNClique cl0 = clist.get(k);
				CoreBNNodeList tempnodelst=cl0.getParticipatingNodes();				
				if(tempnodelst.containsPortion(pnodelst)){
					cli= cl0.FactorProduct2(cli);
				}
			}		
			cli=cli.FactorMarginalization(pnodelst);
			return cli;
		}
		
	/**
	 * Copies each entry into a new double array of the same length.
	 */
	public double[] floatTodoubleTable(float[] table){
		double[] dtable = new double[table.length];
		for(int j=0;j<table.length;j++){
			dtable[j]=table[j];
		}
		return dtable;
	}
		
	//get the parent nodes and the node itself from the propagated model
	public CoreBNNodeList getParentChildNodeList(String nodename) throws CoreBNNodeNotFoundException {
		CoreBN cbn = null;
		try {
			cbn = mm.getExtendedBN(ebn.getId()).getConnBN();
		} catch (ExtendedBNNotFoundException ex) {
			java.util.logging.Logger.getLogger(DiscreteEM.class.getName()).log(Level.SEVERE, null, ex);
		}
		ExtendedNode node = ebn.getExtendedNodeWithUniqueIdentifier(nodename);				
		List pnodelst=new ArrayList();
		try {
			pnodelst = ebn.getParentNodes(node);
		} catch (ExtendedBNException ex) {
			java.util.logging.Logger.getLogger(DiscreteEM.class.getName()).log(Level.SEVERE, null, ex);
		}
		CoreBNNodeList cparents = new CoreBNNodeList();
		for(int j=0;j<pnodelst.size();j++){
			ExtendedNode pnode=(ExtendedNode)pnodelst.get(j);
			CoreBNNode cnode=cbn.getNodeWithAltId(pnode.getConnNodeId());
			cparents.add(cnode);
		}
		CoreBNNode cnode=cbn.getNodeWithAltId(node.getConnNodeId());
		cparents.add(cnode);
		return cparents;
	}	
	
	/**
	 * Marginalises the family clique to the node and its parents, then reorders the potentials
	 * into the EMNPT's order when the clique lists the nodes differently.
	 */
	public double[] getParentChildJointDistribution(String nodename) throws CoreBNNodeNotFoundException{
		CoreBNNodeList parchildlist = getParentChildNodeList(nodename);
		CoreBNClique cliq = (getCliqueWithNode(nodename)).FactorMarginalization(parchildlist);
		CoreBNNodeList cliqNodeList = cliq.getParticipatingNodes();
		// Reordering needs the clique offsets, built from state counts, and the EMNPT offsets
		// moved to clique positions, so each entry can be placed at its index in EMNPT order.
		if (reorderRequired(cliqNodeList, parchildlist)){
			int[] cliqoff = getCliqOffset(cliqNodeList);
			int[] rearroff = rearrangeOffset4Cliq(getNPTwithNodeAltID(nodename).getOffset(), cliqNodeList, parchildlist);
			return reOrderPotentials(cliq.getPotentials(), cliqoff, rearroff);
		}
		return cliq.getPotentials();
	}
	
	/**
	 * Same as getParentChildJointDistribution, but the clique comes from the network passed in,
	 * while the family list still comes from mm.
	 */
	public double[] getParentChildJointDistribution2(String nodename,Model m,ExtendedBN ebn) throws CoreBNNodeNotFoundException{
		CoreBNNodeList parchildlist = getParentChildNodeList(nodename);
		CoreBNClique cliq = (getCliqueWithNode2(nodename,ebn)).FactorMarginalization(parchildlist);
		CoreBNNodeList cliqNodeList = cliq.getParticipatingNodes();
		if (reorderRequired(cliqNodeList, parchildlist)){
			int[] cliqoff = getCliqOffset(cliqNodeList);
			int[] rearroff = rearrangeOffset4Cliq(getNPTwithNodeAltID(nodename).getOffset(), cliqNodeList, parchildlist);
			return reOrderPotentials(cliq.getPotentials(), cliqoff, rearroff);
		}
		return cliq.getPotentials();
	}
	
	
	/**
	 * The clique potential is normalised before reading; if that fails the unnormalised values are
	 * returned.
	 */
	public double[] getParentChildJointDistribution_impJT(String nodename) throws CoreBNNodeNotFoundException{
		CoreBNNodeList parchildlist = getParentChildNodeList(nodename);
		CoreBNClique cliq = getCliqueWithNode_impJT(nodename);		
		try{
			cliq.normalisePotential();
		}catch(Exception ex){
		}
		CoreBNNodeList cliqNodeList = cliq.getParticipatingNodes();		
		if (reorderRequired(cliqNodeList, parchildlist)){
			int[] cliqoff = getCliqOffset(cliqNodeList);			
			int[] rearroff = rearrangeOffset4Cliq(getNPTwithNodeAltID(nodename).getOffset(), cliqNodeList, parchildlist);
			return reOrderPotentials(cliq.getPotentials(), cliqoff, rearroff);
		}		
		return cliq.getPotentials();
	}
	
	
	//For single discrete clique, with marginalization
	public double[] getParentChildJointDistribution_impJT_dd(String nodename,boolean noreorder) throws CoreBNNodeNotFoundException{
		CoreBNNodeList parchildlist = getParentChildNodeList(nodename);
		CoreBNClique cliq = getCliqueWithNode_impJT_dd(nodename);		
		try{
			cliq.normalisePotential();
		}catch(Exception e){
        }
		if(noreorder)
			return cliq.getPotentials();
		CoreBNNodeList cliqNodeList = cliq.getParticipatingNodes();		
		if (reorderRequired(cliqNodeList, parchildlist)){
			int[] cliqoff = getCliqOffset(cliqNodeList);
			int[] rearroff = rearrangeOffset4Cliq(getNPTwithNodeAltID(nodename).getOffset(), cliqNodeList, parchildlist);
			return reOrderPotentials(cliq.getPotentials(), cliqoff, rearroff);
		}		
		return cliq.getPotentials();
	}
	
	/**
	 * Loads the family's joint potential into a new clique, then marginalises out the child, which
	 * getParentChildNodeList puts last, leaving the joint of the parents.
	 */
	public double[] getParentWithoutChildJointDistribution_impJT_dd(double[] potential,String nodename) throws CoreBNNodeNotFoundException{		
		CoreBNNodeList parchildlist = getParentChildNodeList(nodename);
		CoreBNClique pcl = new CoreBNClique(parchildlist);
		try{
			pcl.buildNPT4Clique();
			pcl.setPotentials(potential);
			pcl.normalisePotential();
		}catch(Exception ex){
		}
		parchildlist.remove(parchildlist.size()-1);//from the last item that is the child node
		pcl = pcl.FactorMarginalization(parchildlist);
		return pcl.getPotentials();		
	}	
	
	/**
	 * Each clique index is split into per-variable state digits with cliqOffset and rebuilt with
	 * the rearranged offsets; with clique order (A,B) of sizes 2 and 3, offsets [3,1] and
	 * rearranged [1,2], index 4 gives A=1 and B=1 and moves to 1 plus 2, which is 3.
	 */
	public double[] reOrderPotentials(double[] potentials, int[] cliqOffset, int[] nodeOffsetReArranged){
		int size = potentials.length;
		int[] reOrdered = new int[size];
		double[] reOrderedPotentials = new double[size];
		for(int i = 0; i < size; i++){
			int index = i;
			for(int j = 0; j < cliqOffset.length; j++){
				int temp = index/cliqOffset[j];
					reOrdered[i]+=temp*nodeOffsetReArranged[j];
					index-=(temp*cliqOffset[j]);
			}
			reOrderedPotentials[reOrdered[i]] = potentials[i];
		}
		return reOrderedPotentials;
	}
	
	
	/**
	 * Compares alt IDs position by position; both lists must be the same length, as happens when
	 * the clique has been marginalised to the family.
	 */
	private boolean reorderRequired(CoreBNNodeList cliqOrder,
            CoreBNNodeList nptOrder) {
		for (int i = 0; i < cliqOrder.size(); i++) {
			if (!(cliqOrder.get(i).getAltId().equals(nptOrder.get(i).getAltId()))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Offsets are row-major: the last variable has offset 1 and each earlier one is the product of
	 * the later state counts, so sizes [2,3,4] give [12,4,1].
	 */
	private int[] getCliqOffset(CoreBNNodeList cliqOrder) {
		int size = cliqOrder.size();
		int[] cliqOffset = new int[size];
		cliqOffset[size - 1] = 1;
		int p = 1;
		for (int i = size - 2; i >= 0; i--) {
			p*= cliqOrder.get(i + 1).getStateLabels().length;
			cliqOffset[i] = p;
		}
		return cliqOffset;
	}
	
	/**
	 * Puts each EMNPT offset at the position its node holds in the clique, matching by node ID, so
	 * reOrderPotentials can use clique digits with EMNPT strides.
	 */
	private int[] rearrangeOffset4Cliq(int[] nptoffset,
            CoreBNNodeList cliqOrder, CoreBNNodeList nptOrder) {
		int[] newDigits = new int[nptoffset.length];		
		int size = nptOrder.size();
		CoreBNNode n = null;
		CoreBNNode m = null;
		for (int i = 0; i < size; i++) {
			n = nptOrder.get(i);
			int nID = n.getNodeID();
			for (int j = 0; j < size; j++) {
				m = cliqOrder.get(j);
				if (m.getNodeID() == nID) {
					newDigits[j] = nptoffset[i];
					break;
				}
			}
		}
		n=null;
		m=null;
		return newDigits;
	}
	
	/**
	 * Propagates with no observations and returns the sum of one clique's potentials, the baseline
	 * that getProbabilityOfEvidence divides by; callers have to store the result in
	 * initNormConstant themselves.
	 */
	public float setInitNormConstant() throws CoreBNException, CoreBNNotCompiledException, CoreBNInconsistentEvidenceException, PropagationException, ExtendedBNException, MessagePassingLinkException, InconsistentEvidenceException, PropagationTerminatedException {
		this.scenario.clearAllObservations();

// This sets a static flag on Model, so it affects every model in the process, not only this
// instance.
Model.BINARY_FACTORIZATION = true;		
mm = m.propagateDDAlgorithm_BF(null, Arrays.asList(new ExtendedBN[]{ebn}),true,true,false);		
		CoreBNClique cl = null;
		double[] potentials = null;	
		// An uncompiled core network means the result is in mm.EMCliques, and the last clique is
		// summed; otherwise the first largest clique of the junction tree is used and its index is
		// kept in biggestCl.
		if (ebn.getConnBN().isCompiled() == false) {
			int size = mm.EMCliques.size();
			ddinvolved = true;
			if (size == 1) {
				potentials = mm.EMCliques.get(0).getPotentials();
			} else {
				potentials = mm.EMCliques.get(mm.EMCliques.size()-1).getPotentials();
			}
		} else {
			biggestCl = findMaxclique(ebn.getConnBN().getJT().getCoreBNCliqueList());
			cl = ebn.getConnBN().getJT().getCoreBNCliqueList().get(biggestCl);
			potentials = cl.getPotentials();
		}
		float initconstant = 0;
		for(int i=0;i<potentials.length;i++){
			// The sum is kept in a float, so its precision is about seven significant digits.
			initconstant += (potentials[i]);
		}
		EMLogger.append("initconstant="+initconstant);
		return initconstant;
	}
	
	/**
	 * Sums the same clique that setInitNormConstant used and divides by initNormConstant; if that
	 * field is still 0 the float division gives infinity or NaN.
	 */
	public double getProbabilityOfEvidence() {
		ExtendedBN tempebn = null;
		try {
			tempebn = mm.getExtendedBN(ebn.getId());
		} catch (ExtendedBNNotFoundException ex) {
			Logger.getLogger(DiscreteEM.class.getName()).log(Level.SEVERE, null, ex);
		}
		CoreBNClique cl = null;
		double[] potentials = null;	
		if (tempebn.getConnBN().isCompiled() == false) {
			int size = mm.EMCliques.size();
			if (size == 1) {
				potentials = mm.EMCliques.get(0).getPotentials();
			} else {
				potentials = mm.EMCliques.get(mm.EMCliques.size()-1).getPotentials();
			}
			EMLogger.append("dd involved");
		} else {			 
			cl = ebn.getConnBN().getJT().getCoreBNCliqueList().get(biggestCl);
			potentials = cl.getPotentials();			
		}
		float prEv = 0;
		for (int i=0;i<potentials.length;i++) {
			prEv += (potentials[i]);
		}
		prEv /= initNormConstant;
		return prEv;
	}

	/**
	 * Always sums clique 0 of the given network's junction tree, which need not be the clique
	 * setInitNormConstant chose.
	 */
	public double getProbabilityOfEvidence2(Model m,ExtendedBN ebn) {
		CoreBNClique cl = null;
		double[] potentials = null;	
		cl = ebn.getConnBN().getJT().getCoreBNCliqueList().get(0);
		potentials = cl.getPotentials();			
		float prEv = 0;
		for (int i=0;i<potentials.length;i++) {
			prEv += (potentials[i]);
		}
		prEv /= initNormConstant;
		return prEv;
	}
	/********** temporary scenario administration *********/    
    public void initializeTempScenario() {
        // Earlier temporary scenarios are removed first, so only one remains for EM evidence at a
        // time.
        this.clearOtherTempScenarios();
        // The random suffix, from 0 to 1000000, keeps the name distinct from other scenarios in
        // the model.
        this.scenario = this.m.addScenario(SCENARIO_TEMP_NAME_BASE + Math.round(Math.random() * 1000000));
        // Hiding the scenario from risk graphs and reports keeps EM evidence out of what users
        // see.
        this.scenario.setDisplayOnRiskGraphs(false);
        this.scenario.setReportable(false);
    }
    
	private void clearOtherTempScenarios() {
		ScenarioList scenarioList = this.m.getScenarioList();
		// The loop runs backwards so removing a scenario does not shift the indices still to be
		// visited.
		for (int i = scenarioList.getScenarios().size()-1; i >= 0; i--) {
			Scenario scenario = scenarioList.getScenarioAtIndex(i);
			if (scenario.getName().getShortDescription().startsWith(SCENARIO_TEMP_NAME_BASE)) {
				try {
					scenarioList.removeScenario(scenario);
				} catch (ScenarioNotFoundException e) { }
			}
		}
	}
	
	/**
	 * Returns true as soon as a visited node is not a ContinuousEN; continuous nodes are followed
	 * up through their own parents recursively.
	 */
	private boolean hasDparents(List pnodes,boolean flag) throws ExtendedBNException{//find the ancestral nodes
		int i=0;
		if(!pnodes.isEmpty()){
			i=pnodes.size();
		}else
			return false;
		int j=0;
		while(j!=i-1&&flag!=true){
			ExtendedNode anode=(ExtendedNode)pnodes.get(j);
			boolean bb=anode instanceof ContinuousEN;
			if(!bb){
				flag=true;
				break;
			}
			List pnodes2 = ebn.getParentNodes(anode);
			flag=hasDparents(pnodes2,false);
			j++;
		}
		return flag;
	}
	
	/**
	 * Depth-first walk: continuous nodes are passed through to their parents, and every other
	 * node's alt ID is added once, so the result holds the nearest non-continuous ancestors
	 * reachable through continuous nodes.
	 */
	private void findDparents(List pnodes,List<String> dlist) throws ExtendedBNException{//find the ancestral D nodes
		int i=0;
		if(!pnodes.isEmpty()){
			i=pnodes.size();
		}
		int j=0;
		while(i!=0&&j!=i){
			ExtendedNode anode=(ExtendedNode)pnodes.get(j);
			boolean bb=anode instanceof ContinuousEN;
			if(bb){
				List pnodes2 = ebn.getParentNodes(anode);
				findDparents(pnodes2,dlist);
				j++;
				continue;
			}
			if(!dlist.contains(anode.getConnNodeId()))
				dlist.add(anode.getConnNodeId());		
			j++;
		}
	}
	
	/**
	 * Only a ContinuousEN is searched; any other node returns an empty list.
	 */
	private ArrayList findMydscAnce(ExtendedNode node) throws ExtendedBNException{//find the ancestral D nodes
		ArrayList<String> lst=new ArrayList<String>();
		if(node instanceof ContinuousEN){
			List pnodes2 = ebn.getParentNodes(node.getConnNodeId());
			findDparents(pnodes2,lst);		
		}
		
		return lst;
	}
	
	/**
	 * Does nothing when there is no scenario; removal failures are ignored, and the field is
	 * cleared in finally so a later call does nothing.
	 */
	public void removeTempScenario() {
		if (this.scenario == null) return;
		try {
			this.m.removeScenario(this.scenario);
		} catch (Exception e) {
		} finally {
			this.scenario = null;
		}
	}

	/**
	 * Returns the index of the first clique with the most nodes, because a later clique must be
	 * strictly larger to replace it; an empty list makes get(0) throw.
	 */
	private int findMaxclique(CoreBNCliqueList clist) {
		int id=0;
		int maxnumber=clist.get(0).getParticipatingNodes().size();		
		for(int j=0;j<clist.size();j++){
			CoreBNClique cl0 = clist.get(j);
			if (maxnumber < cl0.getParticipatingNodes().size()) {
				maxnumber=cl0.getParticipatingNodes().size();
				id=j;
			} 
		}
		return id;
	}		
}
