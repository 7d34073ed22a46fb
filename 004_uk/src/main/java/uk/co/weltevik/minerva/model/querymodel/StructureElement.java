/*
 * Builds a tree of objects from database queries and feeds query results into the Bayesian
 * networks (BNs) attached to those objects. The constructor reads an XML structure description
 * recursively, binding each element to a metadata type, a structure query and per-BN node query
 * mappings. Processing then runs in a fixed order: runStructureQuery, addObjectsToView,
 * runDataQueries, addObservations and doInserts. Each step walks the QueryObjectNode tree from the
 * shared static root and hands each object to the StructureElement that created it. Static flags
 * make each step after the first throw QueryException until the previous step has finished at the
 * root.
 */
package uk.co.weltevik.minerva.model.querymodel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObject;
import uk.co.weltevik.minerva.guicomponents.graphicalviewmanager.BNViewDC;
import uk.co.weltevik.minerva.guicomponents.graphicalviewmanager.GraphicalViewManagerGC;
import uk.co.weltevik.minerva.guicomponents.graphicalviewmanager.ViewDC;
import uk.co.weltevik.minerva.guicomponents.tree.FamilyTreeNode;
import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.MarginalDataItemList;
import uk.co.weltevik.minerva.model.MarginalDataStore;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.BooleanEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNList;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.LabelledEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.model.metadata.MetaData;
import uk.co.weltevik.minerva.model.metadata.MetaDataItem;
import uk.co.weltevik.minerva.model.metadata.MetaDataType;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Variable;
import uk.co.weltevik.minerva.util.model.VariableList;
import uk.co.weltevik.minervaapps.basicminerva.MetaDataTreeView;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;
import uk.co.weltevik.minervaapps.basicminerva.RightHandPane;

/**
 * A component of ClassQueryModel structure that describes how to either select existing nodes in a
 * model, or instantiate new nodes.
 */
public class StructureElement {
	/**
	 * Metadata type of the objects this element creates. It is matched by name among the parent
	 * type's children, or against the model's root type for the root element, and child
	 * constructors read it.
	 */
	MetaDataType metaDataType;

	StructureElement parentElement;

	/**
	 * Taken from the XML "name" attribute and compared with metadata type names ignoring case.
	 */
	String structureName;

	/**
	 * Master structure query named by the XML "query" attribute. It is null when that attribute is
	 * absent, and then runStructureQuery creates no objects for this element.
	 */
	QueryInstance structureQuery;

	/**
	 * Child elements built from nested "structure" XML nodes, in document order. Each runs once
	 * under every object this element creates.
	 */
	ArrayList subStructures;

	/**
	 * Set by the root constructor and shared by every instance, so building another root replaces
	 * it.
	 */
	static StructureElement rootStructure;

	/**
	 * Top of the QueryObjectNode tree, with no object name. It is created by the root constructor
	 * and is the parent of the objects made by first-level structures.
	 */
	static QueryObjectNode rootQueryObject;

	/**
	 * Maps a BN name from the XML to its list of NodeQueryMapping. runDataQueries looks entries up
	 * by each connected BN's short description.
	 */
	HashMap nodeQueryMappingsPerBN;

	/**
	 * Order flags shared by all instances. Each is set when its step finishes at the root and is
	 * checked by the next step, so the steps must run as runStructureQuery, addObjectsToView,
	 * runDataQueries, addObservations, doInserts.
	 */
	static boolean queryObjectTreeCreated;

	static boolean mdisCreated;

	static boolean dataQueriesRun;

	static boolean observationsAdded;

	/**
	 * Runs the structure query for this component. The first time this method is called parentNode
	 * will be null, indicating that the method should be applied at the first sub level.
	 * 
	 * @param parentNode
	 *            The QueryObjectNode to apply this method to
	 * @throws QueryException
	 */
	public void runStructureQuery(QueryObjectNode parentNode)
		throws QueryException {
		// A null parent marks the top-level call: every sub-structure is run against the shared
		// root object, and only then is the tree marked as created.
		if (parentNode == null) {
			Iterator iter = subStructures.iterator();
			while (iter.hasNext()) {
				StructureElement structureElement = (StructureElement) iter
						.next();
				structureElement.runStructureQuery(rootQueryObject);
			}
			queryObjectTreeCreated = true;
		}

		// An element without a query below the root creates no objects, and its own sub-structures
		// are never reached.
		if (structureQuery == null) {
			return;
		}

		// With multiple child queries, only the one whose fixed parameters match this object's
		// ancestors is run; if none matches, no objects are created under parentNode.
		if (structureQuery.isHasMultipleChildren()) {
			QueryInstance queryInstance;
			try {
				queryInstance = getQueryInstanceForObject(parentNode,
						structureQuery);
			} catch (SQLException e) {
				throw new QueryException(
						"could not run query: "
								+ structureQuery.getQuery().getQuery(), e);
			}
			if (queryInstance != null) {
				createObjectsUsingQuery(queryInstance, parentNode);
			}
		} else {
			createObjectsUsingQuery(structureQuery, parentNode);
		}
	}

	/**
	 * For each parameter, finds the position in parentPath of the ancestor whose structure query
	 * name equals the parameter's advanceQueryName, ignoring case. Example: parameters naming
	 * "Site" and "Unit", checked against a path whose entries 1 and 2 came from those queries,
	 * give {1, 2}. A parameter with no matching ancestor keeps the array default of 0.
	 */
	private int[] getQueryParameterToAncestorMap(QueryInstance query,
			Object[] parentPath) {
		QueryInstance.QueryParameter[] parameters = query.getParameters();
		int[] parentMapping = new int[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			QueryInstance.QueryParameter qp = parameters[i];
			String parameterName = qp.advanceQueryName;
			for (int j = 0; j < parentPath.length; j++) {
				String ancestorName = ((QueryObjectNode) parentPath[j])
						.getStructureElement().structureQuery.getName();
				if (parameterName.equalsIgnoreCase(ancestorName)) {
					parentMapping[i] = j;
					break;
				}
			}
		}
		return parentMapping;
	}

	/**
	 * Compares each fixed parameter (one not dependsOnParentQuery) of every child instance with
	 * the object name of the ancestor that parameter maps to. The first child whose fixed
	 * parameters all match is returned; a child with no fixed parameters matches at once, and null
	 * means none matched.
	 */
	private QueryInstance getQueryInstanceForObject(QueryObjectNode node,
			QueryInstance query) throws SQLException {
		QueryInstance retVal = null;
		Object[] parentPath = node.pathToRoot();
		int[] parentMapping = getQueryParameterToAncestorMap(query, parentPath);
		QueryInstance[] childQueries = query.getChildQueries();
		for (int i = 0; i < childQueries.length; i++) {
			QueryInstance queryInstance = childQueries[i];
			QueryInstance.QueryParameter[] parameters = queryInstance.getParameters();
			boolean found = true;
			// The mapping was built from the master query's parameters but is indexed here by the
			// child's, so each child instance must keep the master's parameter order.
			for (int j = 0; j < parameters.length; j++) {
				if (!parameters[j].dependsOnParentQuery) {
					String parameterValue = parameters[j].definition;
					String correspondingAncestorName = ((QueryObjectNode) parentPath[parentMapping[j]])
							.getObjectName();
					if (!(parameterValue
							.equalsIgnoreCase(correspondingAncestorName))) {
						found = false;
						break;
					}
				}
			}
			if (found) {
				retVal = queryInstance;
				break;
			}
		}
		return retVal;
	}

	/**
	 * Each result row creates one child object named by its first column. Every sub-structure is
	 * then run under that new object before the next row, so the tree is built depth first.
	 * Example: rows {"A"} and {"B"} add objects A and B, and A's whole subtree is filled before B
	 * is added.
	 */
	private void createObjectsUsingQuery(QueryInstance query,
			QueryObjectNode parentNode) throws QueryException {
		Object[][] results;
		String queryString = query.getQueryString();
		try {
			results = query.getResult();
		} catch (SQLException e) {
			throw new QueryException("could not run query: "
					+ queryString, e);
		}
		// A null result set adds no objects and is not an error.
		if (results != null) {
			int numInstances = results.length;
			for (int i = 0; i < numInstances; i++) {
				Object result = results[i][0];
				// A null first column fails the whole build, because the object would have no
				// name.
				if (result == null) {
					throw new QueryException(
							"NULL value found in row " + i + ", in query: "
									+ queryString);
				}
				String name = result.toString();
				QueryObjectNode queryObjectNode = new QueryObjectNode(this,
						name, null, parentNode);
				parentNode.addChild(queryObjectNode);
				Iterator iter = subStructures.iterator();
				while (iter.hasNext()) {
					StructureElement structureElement = (StructureElement) iter
							.next();
					structureElement.runStructureQuery(queryObjectNode);
				}
			}
		}
	}

	/**
	 * Add the objects that have been created with DML, or found with SQL Select queries, into the
	 * ObjectTree in the window.
	 * 
	 * @param parentObject
	 * @throws QueryException
	 */

	public void addObjectsToView(MinervaMainFrame mmf,
			QueryObjectNode parentObject) throws QueryException {
		if (!queryObjectTreeCreated) {
			throw new QueryException(
					"Internal error - addObjectsToView called before runStructureQuery");
		}

		MetaDataTreeView mdtv = mmf.getLeftPane();
		FamilyTreeNode parentNode;

		// Null means a top-level call, so the walk starts from the shared root object and the tree
		// model's root node.
		if (parentObject == null) {
			parentObject = rootQueryObject;
			parentNode = (FamilyTreeNode) mdtv.getFamilyTreeModel().getRoot();
		} else {
			parentNode = parentObject.getDisplayNode();
		}

		List children = parentObject.getChildren();
		Iterator iter = children.iterator();
		while (iter.hasNext()) {
			QueryObjectNode child = (QueryObjectNode)iter.next();
			String objectName = child.getObjectName();
			MetaDataType mdt = child.getStructureElement().metaDataType;
			// Each object gets a new metadata item named "Default" of its element's type. The tree
			// node and the item are stored on the object so later steps can reach the item and its
			// connected BNs.
			MetaDataItem mdi = new MetaDataItem(new NameDescription("Default",
					""), mdt);
			try {
				System.out.println("Adding " + objectName + " to "
						+ parentObject.getObjectName());
				FamilyTreeNode treeNode = mdtv.addMetaDataItem(parentNode, mdi, true,
						objectName);
				child.setDisplayNode(treeNode);
				child.setMdi(mdi);
			} catch (Exception e) {
				throw new QueryException(e.toString());
			}
			// Recursing only after the child is added means its display node is already set when
			// its own children are placed under it.
			addObjectsToView(mmf, child);
		}
		
		// Only the top-level call, made for the root object, marks the step done, and it does so
		// once the whole tree has been added.
		if (parentObject == rootQueryObject) {
			mdisCreated = true;
		}

	}

	/**
	 * For each meta data item, find the BN it is linked to and get the list of mappings between
	 * nodes and data queries. Run the data query and get a list of evidence that needs to be given
	 * to this mapping. This can be used by the GUI to present a list of nodes that will have
	 * evidence applied
	 * 
	 * @throws QueryException
	 */
	public void runDataQueries(QueryObjectNode queryObject)
		throws QueryException {
		if (!mdisCreated) {
			throw new QueryException(
					"Cannot populate nodes until structure queries have been run");
		}
		// Objects without a metadata item collect no evidence, but their children are still
		// visited.
		MetaDataItem mdi = queryObject.getMdi();
		if (mdi != null) {
			ExtendedBNList bnList = mdi.getConnExtendedBNList();
			for (int i = 0; i < bnList.size(); i++) {
				ExtendedBN bn = bnList.getExtendedBNAtIndex(i);
				String bnName = bn.getName().getShortDescription();
				// Mappings are keyed by BN short description, so BN names in the XML must match
				// those names.
				List nodeQueryMappingList = (List) nodeQueryMappingsPerBN
						.get(bnName);
				if (nodeQueryMappingList != null) {
					ArrayList evidenceList = new ArrayList();
					for (int j = 0; j < nodeQueryMappingList.size(); j++) {
						NodeQueryMapping nodeQueryMapping = (NodeQueryMapping) nodeQueryMappingList
								.get(j);
						String nodeName = nodeQueryMapping.getNodeName();
						ExtendedNode node = bn
								.getExtendedNodeWithUniqueIdentifier(nodeName);
						// A mapped node missing from this BN is logged and skipped rather than
						// failing the step.
						if (node == null) {
							System.out.println("Node: "
									+ nodeName
									+ ", in BN, "
									+ bnName
									+ ", object "
									+ queryObject.getObjectName()
									+ ", does not exist.");
						} else {
							QueryInstance query = nodeQueryMapping
									.getDataQuery();
							QueryInstance queryInstance = null;
							try {
								// Uses the same selection as for structure queries: a multi-child
								// data query picks the instance whose fixed parameters match this
								// object's ancestors, and no match means no evidence for that
								// node.
								if (query.isHasMultipleChildren()) {
									queryInstance = getQueryInstanceForObject(
											queryObject, query);
								} else {
									queryInstance = query;
								}
								if (queryInstance != null) {
									// Running the query here makes SQL failures surface in this
									// step, before any observation is applied.
									queryInstance.getResult();
									NodeEvidence evidence = new NodeEvidence(
											nodeName, queryInstance,
											nodeQueryMapping);
									evidenceList.add(evidence);
								}
							} catch (SQLException e) {
								throw new QueryException(
										"could not run query: "
												+ query.getQuery().getQuery(), e);
							}
						}
					}
					// The list is stored even when empty and replaces any earlier list for this BN
					// on the object.
					queryObject.getBnToEvidenceMapping().put(bnName,
							evidenceList);
				}
			}
		}
		List children = queryObject.getChildren();
		for (int i = 0; i < children.size(); i++) {
			QueryObjectNode currentNode = (QueryObjectNode) children.get(i);
			// Each child is processed by its own element, because node mappings belong to the
			// element that created the object.
			StructureElement structureForNode = currentNode
					.getStructureElement();
			structureForNode.runDataQueries(currentNode);
		}
		if (queryObject == rootQueryObject) {
			dataQueriesRun = true;
		}

	}

	/**
	 * Add observations to nodes. It is assumed that the GUI has already notified the user about the
	 * observations to be made using the list of Evidence found by runDataQueries
	 * 
	 * @param mmf
	 * @param queryObject
	 * @throws QueryException
	 */
	public void addObservations(MinervaMainFrame mmf,
			QueryObjectNode queryObject) throws QueryException {
		if (!dataQueriesRun) {
			throw new QueryException(
					"Cannot apply observations until data queries are run");
		}

		System.out.println("Adding observations for Query Object: "
				+ queryObject.getObjectName());
		MetaDataItem mdi = queryObject.getMdi();
		if (mdi != null) {
			ExtendedBNList bnList = mdi.getConnExtendedBNList();
			for (int i = 0; i < bnList.size(); i++) {
				ExtendedBN bn = bnList.getExtendedBNAtIndex(i);
				String bnName = bn.getName().getShortDescription();
				List evidenceList = (List) queryObject.getBnToEvidenceMapping().get(bnName);
				if (evidenceList != null) {
					System.out.println("Adding observations for BN: " + bnName);
					
					for (int j = 0; j < evidenceList.size(); j++) {
						NodeEvidence evidence = (NodeEvidence) evidenceList.get(j);
						String nodeName = evidence.getNodeName();
						String constantName = evidence.getNodeQueryMapping().getConstantName();
						int resultColumnToUse = evidence.getNodeQueryMapping().getColumnNumber();
						// Update queries are skipped here; their evidence is applied by doInserts.
						if (!evidence.getQueryInstance().getQuery().isUpdate) {
							Object[][] results;
							String queryString;
							try {
								results = evidence.getQueryInstance()
								.getResult();
								queryString = evidence.getQueryInstance().getQueryString();
							} catch (SQLException e1) {
								throw new QueryException("could not run query: " + evidence.getQueryInstance().getQuery().getQuery(), e1);
							}
							
							
							boolean cloningAllowed = evidence.getNodeQueryMapping().isAllowCloning();
							// Collects every node in the BN whose connected node id equals the
							// mapped name, in BN order; clones made earlier also match.
							List nodes = new ArrayList();
							List allNodes = bn.getExtendedNodes();
							Iterator iter = allNodes.iterator();
							while (iter.hasNext()) {
								ExtendedNode n = (ExtendedNode)iter.next();
								if (n.getConnNodeId().equals(nodeName)) {
									nodes.add(n);
								}
							}
							int numResults = results.length;
							int numNodesWithName = nodes.size();
							// Rows below numExistingNodes go to the matching nodes in order. Later
							// rows start from the first matching node and clone it if allowed,
							// each clone pasted 30 further along both axes. Example: 2 matching
							// nodes and 4 rows with cloning give rows 0 and 1 to the existing
							// nodes, and rows 2 and 3 to clones at offsets 50 and 80. Without
							// cloning, rows 2 and 3 both set the first node, so row 3's value is
							// the one left.
							int numExistingNodes = Math.min(numNodesWithName, numResults);
							int pasteOffset = 50;
              
							for (int k = 0; k < numResults; k++) {
								Object result = null;
								// A row with too few columns fails the whole step.
								if (resultColumnToUse >= results[k].length) {
									throw new QueryException(queryString + ", does not return enough columns for node: " + nodeName);
								}
								try {
									result = results[k][resultColumnToUse];
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Rows whose chosen column is null are skipped without using a
								// node or a clone offset.
								if (result != null) {
									String value = result.toString();
									ExtendedNode en = (ExtendedNode)nodes.get(0);
									if (k >= numExistingNodes) {
										if (cloningAllowed) {
											System.out.println("Cloning " + en.getName().getShortDescription());
											en = cloneNode(mmf, bn, en, pasteOffset);
											pasteOffset += 30;
										}
									} else {
										en = (ExtendedNode)nodes.get(k);
									}
									System.out.println("Setting " + en.getName().getShortDescription() + " to: " + value);
									generateMMFObservation(mmf, bn, en, value, constantName);  
								}
							}
								  
						}
					}
				}
			}
		}
		List children = queryObject.getChildren();
		for (int i = 0; i < children.size(); i++) {
			QueryObjectNode currentNode = (QueryObjectNode) children.get(i);
			StructureElement structureForNode = currentNode.getStructureElement();
			structureForNode.addObservations(mmf, currentNode);
		}
		// Only the top-level call, made for the root object, marks observations as added.
		if (queryObject == rootQueryObject) {
			observationsAdded = true;
		}

	}

	/**
	 * Apply an observation via the MMF GUI
	 * 
	 * @param mmf
	 * @param en
	 * @param value
	 */
	 private void generateMMFObservation(MinervaMainFrame mmf,	ExtendedBN bn,
			ExtendedNode en, String value, String constantName) {

		// Either writes the value into a named expression variable of the node or generates an
		// observation of it through the BN's graphical view.
		Model model = mmf.getCurrentModel();

		RightHandPane rhp = mmf.getRightPane();
		GraphicalViewManagerGC gvm = rhp.getGraphicalViewManager();
		ViewDC viewDC = gvm.configureForObject(model, bn);
		BNViewDC bnView = (BNViewDC) viewDC;
		
		String observationType = "ObservationValueProgramatic";
		/*
		 * ranked, boolean and labelled nodes take a plain state observation
		 */
		if (en instanceof RankedEN || en instanceof BooleanEN || en instanceof LabelledEN) {
			observationType = "Observation";
		}
		// A named constant bypasses the GUI observation: the value is parsed as a double and
		// written to that variable. If the variable is missing the node is left unchanged, and a
		// value that does not parse is printed and ignored.
		if (constantName != null) {
			/*
			 * precise variable name provided, so force the variable's value, no pdc concerns
			 */
			
			VariableList variables = en.getExpressionVariables();
			
			
			try {
				Variable v = variables.getVariable(constantName);
				if (v != null) {
					double doubleValue = Double.parseDouble(value);
					en.updateExpressionVariable(v, v.getName(), doubleValue);
				}
			} catch (Exception e) {
				// value is expected to be a number
				System.out.println(e.toString());
			}
		} else {
			
			// Observations go to the model's first scenario, the same scenario 0 whose data item
			// doInserts reads.
			Scenario scen1 = model.getScenarioAtIndex(0);
			bnView.generateObservation(observationType,  
					scen1.getName()
					.getShortDescription(), value, en);
			bnView.repaint();
		}
	  }





	/**
	 * Uses the same view lookup as generateMMFObservation; the cast assumes the view configured
	 * for a BN is a BNViewDC.
	 */
	private BNViewDC getBnView(MinervaMainFrame mmf, ExtendedBN bn) {
		Model model = mmf.getCurrentModel();
		RightHandPane rhp = mmf.getRightPane();
		GraphicalViewManagerGC gvm = rhp.getGraphicalViewManager();
		ViewDC viewDC = gvm.configureForObject(model, bn);
		BNViewDC bnView = (BNViewDC) viewDC;
		return bnView;
	}

	/**
	 * Clone the en node in view and return it.
	 * 
	 * @param mmf MMF
	 * @param bn BN
	 * @param en Node to be cloned
	 * @param pasteOffset Offset of new node
	 * @return Cloned node
	 */
	private ExtendedNode cloneNode(MinervaMainFrame mmf, ExtendedBN bn, ExtendedNode en, int pasteOffset) {
		ExtendedNode retVal = null;
		List nodes = bn.getExtendedNodes();
		// Taking a snapshot before the paste lets the new node be found by identity afterwards.
		Object[] nodesBeforePaste = nodes.toArray();
		BNViewDC bnView = getBnView(mmf, bn);
		CanvassObject co = bnView.getFirstCanvassObjConnectedToObject(en);
		// The copy is placed relative to the first canvas object connected to en. Example: an
		// object at (100, 200) with offset 50 is pasted at (150, 250).
		double x_posn = co.getPosition().x;
		double y_posn = co.getPosition().y;
		ArrayList nodeList = new ArrayList(1);
		nodeList.add(en);
		bnView.getCanvassObjConnectedToObject(nodeList, true, true);
		bnView.copy();
		bnView.paste(x_posn + pasteOffset, y_posn + pasteOffset);
		nodes = bn.getExtendedNodes();
		Object[] nodesAfterPaste = nodes.toArray();
		// Returns the first node not in the snapshot as the clone, or null if the paste added
		// none.
		for (int i = 0; i < nodesAfterPaste.length; i++) {
			ExtendedNode afterPaste = (ExtendedNode)nodesAfterPaste[i];
			boolean found = false;
			for (int j = 0; j < nodesBeforePaste.length; j++) {
				ExtendedNode beforePaste = (ExtendedNode)nodesBeforePaste[j];
				if (beforePaste == afterPaste) {
					found = true;
					break;
				}
				
			}
			if (!found) {
				retVal = afterPaste;
				break;
			}
		}
		return retVal;
		
	}

	/**
	 * Apply DML to the object, using the observation results of update queries.
	 * 
	 * @param model
	 * @param queryObject
	 * @throws QueryException
	 */
	public void doInserts(Model model, QueryObjectNode queryObject)
		throws QueryException {
		if (!observationsAdded) {
			throw new QueryException(
					"Cannot perform inserts until observations are added");
		}
		MetaDataItem mdi = queryObject.getMdi();
		if (mdi != null) {
			ExtendedBNList bnList = mdi.getConnExtendedBNList();
			for (int i = 0; i < bnList.size(); i++) {
				ExtendedBN bn = bnList.getExtendedBNAtIndex(i);
				String bnName = bn.getName().getShortDescription();
				List evidenceList = (List) queryObject.getBnToEvidenceMapping().get(
						bnName);
				if (evidenceList != null) {
					for (int j = 0; j < evidenceList.size(); j++) {
						NodeEvidence evidence = (NodeEvidence) evidenceList.get(j);
						String nodeName = evidence.getNodeName();
						// Only update evidence does anything here.
						if (!evidence.getQueryInstance().getQuery().isUpdate) {
							/*
							 * No - Node observation/data will be set in the model
							 * so no need to do inserts
							 */
						} else {
							// The node's scenario 0 marginal results fill the update's dependent
							// parameters before it is executed and committed.
							UpdateInstance ui = (UpdateInstance) evidence.getQueryInstance();
							ExtendedNode en = bn.getExtendedNodeWithUniqueIdentifier(nodeName);
							MarginalDataItem marginalDataItem = getDataItem(model, bn, en);
							try {
								ui.applyObservationResults(marginalDataItem);
							} catch (SQLException e) {
								throw new QueryException(e.toString());
							}
						}
					}
				}
			}
		}

		// No flag is set after this step, and each object's children are visited whether or not it
		// has a metadata item.
		List children = queryObject.getChildren();
		for (int i = 0; i < children.size(); i++) {
			QueryObjectNode currentNode = (QueryObjectNode) children.get(i);
			StructureElement structureForNode = currentNode.getStructureElement();
			structureForNode.doInserts(model, currentNode);
		}
	}

	private MarginalDataItem getDataItem(Model model, ExtendedBN bn,
			ExtendedNode node) {
		MarginalDataStore mds = model.getMarginalDataStore();
		MarginalDataItemList mdil = mds.getMarginalDataItemListForNode(bn, node);
		List dataItems = mdil.getMarginalDataItems();
		int scenarioNumber = 0;
		// Takes the first entry of the node's marginal data item list, index 0 standing for the
		// first scenario.
		MarginalDataItem mdi = (MarginalDataItem) dataItems.get(scenarioNumber);
		return mdi;
	}


	private QueryInstance findStructureQuery(ClassQueryModel queryModel,
			String queryName) throws QueryException {
		// The named master query must exist and be a structure query; otherwise the error names
		// this structure.
		QueryInstance structureQuery = queryModel.findMasterQuery(queryName);
		if (structureQuery == null) {
			throw new QueryException("Query, " + queryName
					+ ", not found for structure, " + structureName);
		}
		if (!structureQuery.getQuery().isStructureQuery()) {
			throw new QueryException("Query, " + queryName
					+ ", for structure, " + structureName
					+ ", is not a Structure Query");
		}
		return structureQuery;
	}

	/**
	 * Extract the nodeHelper top level attributes and setup the structure. Go through
	 * sub-structures and create them recursively.
	 * 
	 * @param nodeHelper
	 * @throws QueryException
	 */
	public StructureElement(ClassQueryModel queryModel, Model model,
			StructureElement parent, XmlHelper nodeHelper)
		throws QueryException {
		// Builds this element and, recursively, its whole subtree from the XML node, so
		// constructing the root builds every element.
		structureName = nodeHelper.getValue("name");
		subStructures = new ArrayList(10);
		nodeQueryMappingsPerBN = new HashMap();
		parentElement = parent;

		// Child elements take their type from the parent type's children, matched by name ignoring
		// case. This reads parentElement.metaDataType, which is why sub-structures are built only
		// after this element's type is set.
		if (parent != null) {
			List children = parentElement.metaDataType.getChildren();
			Iterator iter = children.iterator();
			while (iter.hasNext()) {
				MetaDataType child = (MetaDataType) iter.next();
				if (child.toString().equalsIgnoreCase(structureName)) {
					metaDataType = child;
					break;
				}
			}
			if (metaDataType == null) {
				throw new QueryException("Type: "
						+ parentElement.metaDataType.toString()
						+ ", has no child: " + structureName);
			}
		} else {
			// root object
			MetaData metaData = model.getMetaData();
			MetaDataType rootType = metaData.getRootMDType();
			String rootName = rootType.toString();
			if (!(rootName.equalsIgnoreCase(structureName))) {
				throw new QueryException("Root of XML structure, "
						+ structureName + ", does not match model root, "
						+ rootName);
			}
			metaDataType = rootType;
			rootStructure = this;
			rootQueryObject = new QueryObjectNode(this, null, null, null);
		}

		int subNodeCount = nodeHelper.getsubnodecount();
		String queryName = nodeHelper.getValue("query");
		if (queryName != null) {
			structureQuery = findStructureQuery(queryModel, queryName);
		}

		// Sub-nodes are handled in order: "nodeData" adds BN mappings to this element, "structure"
		// builds a child element, and other names are ignored.
		for (int i = 0; i < subNodeCount; i++) {
			String subnodeName = nodeHelper.getSubnodeName(i);
			XmlHelper subnodeHelper = nodeHelper.getHelper(i);

			if (subnodeName.equalsIgnoreCase("nodeData")) {
				parseBNData(subnodeHelper);
			}

			if (subnodeName.equalsIgnoreCase("structure")) {
				StructureElement subStruct = new StructureElement(queryModel,
						model, this, subnodeHelper);
				subStructures.add(subStruct);
			}

		}

	}

	/**
	 * Each "BN" sub-node maps its name to its node mappings; a repeated BN name, even across
	 * several nodeData sections, replaces the earlier list.
	 */
	private void parseBNData(XmlHelper nodeHelper) throws QueryException {
		int subNodeCount = nodeHelper.getsubnodecount();
		for (int i = 0; i < subNodeCount; i++) {
			String subnodeName = nodeHelper.getSubnodeName(i);
			XmlHelper subnodeHelper = nodeHelper.getHelper(i);

			if (subnodeName.equalsIgnoreCase("BN")) {
				String bnName = subnodeHelper.getValue("name");
				ArrayList nodeQueryMappings = new ArrayList(10);
				parseNodeMapping(subnodeHelper, nodeQueryMappings);
				nodeQueryMappingsPerBN.put(bnName, nodeQueryMappings);
			}
		}
	}

	/**
	 * Mappings are parsed against the static ClassQueryModel.classQueryModel rather than the
	 * queryModel passed to the constructor.
	 */
	private void parseNodeMapping(XmlHelper nodeHelper, List nodeQueryMappings)
		throws QueryException {
		int subNodeCount = nodeHelper.getsubnodecount();
		for (int i = 0; i < subNodeCount; i++) {
			String subnodeName = nodeHelper.getSubnodeName(i);
			XmlHelper subnodeHelper = nodeHelper.getHelper(i);

			if (subnodeName.equalsIgnoreCase("node")) {
				NodeQueryMapping nqm = NodeQueryMapping.parseNodeMapping(
						ClassQueryModel.classQueryModel, subnodeHelper);
				nodeQueryMappings.add(nqm);
			}
		}

	}
}
