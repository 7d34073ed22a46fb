package uk.co.weltevik.minervaapps.basicminerva.linkgenerator;

import com.singularsys.jep.JepException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeList;
import uk.co.weltevik.minerva.model.extendedbn.BooleanEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.Arithmetic;
import uk.co.weltevik.minerva.util.nptgenerator.Function;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGenerator;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorException;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorInsufficientStateRangeException;

/**
 * Class to build a factorised bn from nodes created from a calculated link.
 *
 */
public class FactorisedBNGenerator {
	/**
	 * Counter for generated "C" node names, reset on each generate call.
	 */
	private int runningID = 1;

	/**
	 * Set after an odd node is carried to the next level, so that the next lone node is taken as
	 * the output.
	 */
	private boolean atEnd = false;

	private List linkNodes = null;

	private List clonedInputNodes = null;

	private ExtendedNode outputNode = null;

	public static int FACTORISATION_TYPE_ADDITION = 0;

	public static int FACTORISATION_TYPE_MULTIPLICATION = 1;

	public static int FACTORISATION_TYPE_SUBTRACTION = 2;

	public static int FACTORISATION_TYPE_MIN = 3;

	public static int FACTORISATION_TYPE_MAX = 4;

	/**
	 * Indexed by the factorisation type: 0 to 2 use infix symbols, and 3 and 4 map to index 0 and
	 * 1 of typePreSymbols.
	 */
	private String[] typeSymbols = { "+", "*", "-" };

	private String[] typePreSymbols = { "min", "max" };

	private int factorisationType = FACTORISATION_TYPE_ADDITION;

	/**
	 * Map for each input node to its cloned node
	 */
	private Map inputToClonedInputNodesMap = null;

	/**
	 * Constructor
	 * 
	 * @param nodes2link
	 *            - List of nodes to be factorised
	 * @param factorisationType
	 *            - the factorisation type used to combine the nodes
	 */
	public FactorisedBNGenerator(List nodes2link, int factorisationType) {
		this.linkNodes = nodes2link;
		this.factorisationType = factorisationType;
	}

	/**
	 * Generate a binary factorised Extended BN. This uses a factorisation type
	 * to shape the network. Adds the EBN Nodes into the passed model and
	 * returns the EBN generated.
	 * 
	 * @param model
	 * @return the generated Extended BN
	 * @throws InconsistentEvidenceException
	 * @throws MinervaRangeException
	 * @throws ExtendedBNException
	 * @throws NPTGeneratorException
	 * @throws NPTGeneratorInsufficientStateRangeException
	 * @throws LinkModelException
	 * @throws JepException
	 */
	public ExtendedBN generateBinaryFactorisedEBN(Model model,
			boolean setDDFlags) throws InconsistentEvidenceException,
			MinervaRangeException, ExtendedBNException,
			NPTGeneratorInsufficientStateRangeException, NPTGeneratorException,
			LinkModelException, JepException {

		// All collections are recreated per call, so the accessors reflect only the latest
		// generation.
		clonedInputNodes = new ArrayList();

		inputToClonedInputNodesMap = new HashMap();

		runningID = 1; // reset the ID number for C nodes

		// Build the nodes and add them to the ExBN in the passed model

		// Declare the holder for the new bn nodes
		CoreBN cbn = new CoreBN(new CoreBNNodeList());
		ExtendedBN exbn = null;

		try {
			// If creation fails, exbn stays null and the loop below throws NullPointerException.
			exbn = ExtendedBN.createExtendedBNFromCoreBN(model, cbn);
		} catch (ExtendedBNException e2) {
			e2.printStackTrace(Logger.err());
		}

		// create the nodes and add them.
		List currentLevel = new ArrayList();
		// Each input is cloned as an interval node copying its states, so the original node is not
		// altered.
		for (int i = 0; i < linkNodes.size(); i++) {
			ExtendedNode exn = (ExtendedNode) linkNodes.get(i);

			// Create the new input node
			String s = new String("C" + runningID);
			runningID++;

			ExtendedNode newexn = null;
			try {
				newexn = exbn.createNewExtendedNode(
						ContinuousIntervalEN.class.getName(),
						new NameDescription("", ""));
				newexn.setName(new NameDescription("input - "
						+ exn.getName().getShortDescription(), exn.getName()
						.getLongDescription()));
			} catch (ExtendedBNException e1) {
				e1.printStackTrace(Logger.err());
			}

			// replicate the target nodes states
			newexn.replicateNodeStates(exn);

			newexn.setConnectableInputNode(true);
			clonedInputNodes.add(newexn);

			// add to the next level of nodes
			currentLevel.add(newexn);

			inputToClonedInputNodesMap.put(exn, newexn);
		}

		// successfully created the level arrays
		binaryFactoriseLevel(currentLevel, exbn);
		
		// Marks every node dynamically discretisable, then clears the flag on the cloned inputs,
		// leaving only the combining nodes flagged.
		if (setDDFlags) {
			//Set the new nodes as being suitable for DD
			List extendedNodes = exbn.getExtendedNodes();
			for (int i = 0; i < extendedNodes.size(); i++) {
				ContinuousEN enode = (ContinuousEN) extendedNodes.get(i);
				enode.setDynamicallyDiscretisable(true);
			}

			//reset the node flags on the input nodes
			for (int i = 0; i < clonedInputNodes.size(); i++) {
				ContinuousEN enode = (ContinuousEN) clonedInputNodes.get(i);
				enode.setDynamicallyDiscretisable(false);
			}
		}
		
		// outputNode is set by binaryFactoriseLevel; with an empty input list it stays null and
		// this throws.
		outputNode.setConnectableOutputNode(true);

		exbn.addModificationLogItem(new NameDescription("New aggregation BN generated", "New aggregation BN generated"));

		return exbn;
	}
	
	/**
	 * Groups parents under hidden Boolean intermediate nodes, at most parentLimit per node,
	 * recursing until child has at most parentLimit parents. For example, 7 parents with a limit
	 * of 3 give 3 intermediates (3, 3, 1), which then link directly to child. Returns only the
	 * last level created, or null on any error.
	 */
	public static List factorisedBetweenParentAndChildren(ExtendedBN exBN, ExtendedNode child, List parents, int parentLimit){
		List intermedieteNode = new ArrayList();
		try{
			if (parents.size()>parentLimit){
				double remainder = parents.size() % parentLimit;
				int requiredMiddleNodes = parents.size()/parentLimit;
				if (remainder>0){
					requiredMiddleNodes = requiredMiddleNodes + 1;
				}
				int startnode = 0;
				for (int i = 0; i < requiredMiddleNodes; i++){
					ExtendedNode exNode = exBN.createNewExtendedNode(BooleanEN.class.getName(), new NameDescription("Intermediete Node", ""));
					exNode.setVisible(false);
					intermedieteNode.add(exNode);
					
					int endnode = startnode + parentLimit;
					endnode = Math.min(endnode, parents.size());
					for (int j = startnode; j < endnode; j++){
						ExtendedNode enNode = (ExtendedNode)parents.get(j);
						enNode.addChild(exNode);
					}
					startnode = endnode;
				}
				factorisedBetweenParentAndChildren(exBN, child, intermedieteNode, parentLimit);
			} else {
				for(int i = 0; i < parents.size(); i++){
					ExtendedNode node = (ExtendedNode)parents.get(i);
					node.addChild(child);
				}
			}
		} catch (Exception e){
			e.printStackTrace(Logger.err());
			return null;
		}
		return intermedieteNode;
	}
	
	/**
	 * Method to take a level of nodes and generate the bn until one node
	 * remains.
	 * 
	 * @param currentLevel
	 * @throws InconsistentEvidenceException
	 * @throws MinervaRangeException
	 * @throws ExtendedBNException
	 * @throws NPTGeneratorException
	 * @throws NPTGeneratorInsufficientStateRangeException
	 * @throws LinkModelException
	 * @throws JepException
	 */
	@SuppressWarnings("unchecked")
	private void binaryFactoriseLevel(List currentLevel, ExtendedBN exbn)
			throws MinervaRangeException, ExtendedBNException,
			InconsistentEvidenceException,
			NPTGeneratorInsufficientStateRangeException, NPTGeneratorException,
			LinkModelException, JepException {
		List nextLevel = new ArrayList();
		ExtendedNode possibleOutputNode = null;

		// Pairs nodes left to right; an odd leftover is carried to the next level once, and a
		// single remaining node on a later pass becomes the output.
		while (currentLevel.size() > 0) {
			int size = currentLevel.size();

			if (size > 1) {
				// more than one node pulled off and combine
				atEnd = false;

				ExtendedNode exNode1 = (ExtendedNode) currentLevel.remove(0);
				ExtendedNode exNode2 = (ExtendedNode) currentLevel.remove(0);

				// must have states to add up
				List ne1 = exNode1.getExtendedStates();
				List ne2 = exNode2.getExtendedStates();

				// get the combined range
				if (ne1.size() > 0 && ne2.size() > 0) {
					// Basic node set up

					// Create the new combining node
					String s = new String("C" + runningID);
					runningID++;

					ExtendedNode exn = exbn.createNewExtendedNode(
							ContinuousIntervalEN.class.getName(),
							new NameDescription(s, s));
					// Function mode is switched on before the node's default states are pruned.
					exn.setFunctionMode(1);

					List clearStates = exn.getExtendedStates();
					int numberOfOriginalStates = clearStates.size();
					// Removes all states but one, always taking index 0, since the list shrinks as
					// states are removed.
					for (int x = 0; x < (numberOfOriginalStates - 1); x++) {
						ExtendedState stateToClear = (ExtendedState) clearStates
								.get(0);
						try {
							exn.removeExtendedState(stateToClear
									.getId());
						} catch (Exception e) {
							e.printStackTrace(Logger.err());
						}
					}
					// now only have one
					ExtendedState stateToClear = (ExtendedState) clearStates
							.get(0);
					// The surviving state is renumbered to id 0.
					stateToClear.setId(0);

					Range r1 = exNode1.getTargetValueRange(true);
					Range r2 = exNode2.getTargetValueRange(true);

					double lower;
					double upper;

					// and the range on the new node - get the combined range
					// according to the function being generated.
					// Addition
					if (factorisationType == FACTORISATION_TYPE_ADDITION) {
						// Bounds combine by the operator. Addition of [0,10] and [5,20] gives
						// [5,30]. Multiplication takes the least and greatest of the four
						// bound products; subtraction pairs each bound with the opposite
						// bound of the second range.
						lower = (r1.getLowerBound() + r2.getLowerBound());
						upper = (r1.getUpperBound() + r2.getUpperBound());
					}
					// Multiplication
					else if (factorisationType == FACTORISATION_TYPE_MULTIPLICATION) {
						lower = Math.min(Math.min(r1.getLowerBound() * r2.getLowerBound(), r1.getLowerBound() * r2.getUpperBound()), Math.min(r1.getUpperBound() * r2.getLowerBound(), r1.getUpperBound() * r2.getUpperBound()));
						upper = Math.max(Math.max(r1.getLowerBound() * r2.getLowerBound(), r1.getLowerBound() * r2.getUpperBound()), Math.max(r1.getUpperBound() * r2.getLowerBound(), r1.getUpperBound() * r2.getUpperBound()));
					} else if (factorisationType == FACTORISATION_TYPE_SUBTRACTION) {
						lower = (r1.getLowerBound() - r2.getUpperBound());
						upper = (r1.getUpperBound() - r2.getLowerBound());
					} else if (factorisationType == FACTORISATION_TYPE_MIN) {
						if (r1.getLowerBound() < r2.getLowerBound()) {
							lower = r1.getLowerBound();
						} else {
							lower = r2.getLowerBound();
						}

						if (r1.getUpperBound() < r2.getUpperBound()) {
							upper = r1.getUpperBound();
						} else {
							upper = r2.getUpperBound();
						}
					} else if (factorisationType == FACTORISATION_TYPE_MAX) {
						if (r1.getLowerBound() > r2.getLowerBound()) {
							lower = r1.getLowerBound();
						} else {
							lower = r2.getLowerBound();
						}

						if (r1.getUpperBound() > r2.getUpperBound()) {
							upper = r1.getUpperBound();
						} else {
							upper = r2.getUpperBound();
						}
					} else {
						// Only types 0 to 4 are accepted.
						throw new LinkModelException(
								"The choosen Factorisation BN type ("
										+ factorisationType + "), does not exist.");
					}

					Range newRange = new Range(lower, upper);

					// set the range and the name
					stateToClear.setRange(newRange);
					stateToClear.setName(new NameDescription(newRange
							.toString(), newRange.toString()));
					// The single state covers the whole range, with its midpoint as the value; for
					// [5,30] that is 17.5.
					stateToClear.setNumericalValue(newRange.midPoint());

					// add the new node to the next level
					nextLevel.add(exn);

					// Added the links
					exNode1.addChild(exn);
					exNode2.addChild(exn);
					// Links are added from both sides, so the parent and child lists stay in
					// agreement.
					exn.addParent(exNode1);
					exn.addParent(exNode2);

					// Set up the cpt function
					NPTGenerator mfc = new NPTGenerator(exbn, exn);
					List parentNodes = exbn.getParentNodes(exn);

					int numberOfFunctions = mfc.howManyFunctionsDoINeed();
					Function[] functions = new Function[numberOfFunctions];

					String fun = null;
					// For example, type 1 with parents "C1" and "C2" yields "C1*C2", and type 4
					// yields "max(C1, C2)".
					if (factorisationType <= 2) {
						fun = new String(exNode1.getConnNodeId()
								+ typeSymbols[factorisationType]
								+ exNode2.getConnNodeId());
					} else {
						fun = new String(typePreSymbols[factorisationType - 3]
								+ "(" + exNode1.getConnNodeId() + ", "
								+ exNode2.getConnNodeId() + ")");
					}

					List functionParams = new ArrayList();
					functionParams.add(fun);

					// Every NPT slot gets an identical arithmetic function built from the same
					// expression.
					for (int i = 0; i < numberOfFunctions; i++) {
						Function f = Function.createFunction(
								Arithmetic.displayName, exn, parentNodes,
								functionParams);
						functions[i] = f;
					}
					mfc.setFunctions(functions);
					exn
							.setCurrentNodeFunction(new ExtendedNodeFunction(
									Arithmetic.displayName, functionParams,
									1));

					// generate the cpt
					mfc.generateNPT(true, true, false, false);

					// Reapply the prior settings
					exbn.restartSavedPriors();
				} else {
					// A pair with no states is dropped without a replacement node, so the tree
					// loses that branch.
					Logger.out().println("Error no States");
				}

			} else if (size == 1 && atEnd == false) {
				// last pass and only one node left - add to the next level
				atEnd = true;
				ExtendedNode oddNode = (ExtendedNode) currentLevel.remove(0);
				nextLevel.add(oddNode);
			} else {
				// we have got to the end - just one node should be left
				// in the nextLevel array!
				possibleOutputNode = (ExtendedNode) currentLevel.get(0);
				currentLevel.remove(0);
			}
		}

		// Recurses until a level produces nothing new; the lone survivor is then named OutputNode.
		if (nextLevel.size() > 0) {
			// we have a next level to process
			// ASSUME that if we have got here that the bn construction has not
			// failed!
			binaryFactoriseLevel(nextLevel, exbn);
		} else {
			// we have got to the end - just one node should be left in
			// the nextLevel array!
			outputNode = possibleOutputNode;
			outputNode.setName(new NameDescription("OutputNode",
					"Binary Factorised Output node"));
		}
	}

	// accessors

	public ExtendedNode getOutputNode() {
		return outputNode;
	}

	public List getClonedInputNodes() {
		return clonedInputNodes;
	}

	public Map getInputToClonedInputNodesMap() {
		return inputToClonedInputNodesMap;
	}

}
