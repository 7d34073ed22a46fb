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
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Variable;
import uk.co.weltevik.minerva.util.model.VariableList;
import uk.co.weltevik.minervaapps.basicminerva.MetaDataTreeView;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;
import uk.co.weltevik.minervaapps.basicminerva.RightHandPane;

/**
 * 
 * A StructureElement represents an element in the QueryObject tree.
 * 
 * A StructureElement has a child list of objects created using the main query, and a
 * list of descendant StructureElements, where each descendant is associated with a query that can be passed an
 * ancestor in the QueryObject tree.
 * 
 */
public class StructureElement {
	MetaDataType metaDataType;
	StructureElement parentElement;
	String structureName;
	QueryInstance structureQuery;
	ArrayList subStructures;
	static StructureElement rootStructure;
	static QueryObjectNode rootQueryObject;
	// per BN, a list of each node influenced by the query associated with this StructureElement
	HashMap nodeQueryMappingsPerBN;
	static boolean queryObjectTreeCreated = false;
	static boolean mdisCreated = false;
	static boolean dataQueriesRun = false;
	static boolean observationsAdded = false;

	/**
	 * Run the query associated with this StructureElement.
	 * This method calls itself recursively, until all descendant's queries have been run
	 * (and child queries return empty result sets - causing the recursion to terminate)
	 * @param parentNode
	 * @throws QueryException
	 */
	public void runStructureQuery(QueryObjectNode parentNode) throws QueryException {

		// A null parentNode marks the top-level call. Sub-structures are run under the shared root
		// object, and the tree is flagged as built once that loop returns.
		if (parentNode == null) {
			Iterator iter = subStructures.iterator();
			while (iter.hasNext()) {
				StructureElement structureElement = (StructureElement) iter.next();
				structureElement.runStructureQuery(rootQueryObject);
			}
			queryObjectTreeCreated = true;
		}

		// After the top-level loop, a null parentNode would reach createObjectsUsingQuery or
		// pathToRoot. This path is therefore only valid when the root structure has no query.
		if (structureQuery != null) {
			if (structureQuery.isHasMultipleChildren()) {
				QueryInstance queryInstance;
				try {
					queryInstance = getQueryInstanceForObject(parentNode, structureQuery);
				} catch (SQLException e) {
					throw new QueryException("could not run query: " + structureQuery.getQuery().getQuery(), e);
				}
				// When no child query matches this position in the tree, no objects are created
				// below it, and that stops the recursion on this branch.
				if (queryInstance != null) {
					createObjectsUsingQuery(queryInstance, parentNode);
				}
			} else {
				createObjectsUsingQuery(structureQuery, parentNode);
			}
		}
	}

	/**
	 * For a query and an array of QueryObjects (i.e for a given position in a QueryObject tree),
	 * return for each parameter of the query the index of the QueryObjectNode in the array that
	 * provides the value of the parameter.
	 * @param query
	 * @param parentPath
	 * @return the mapping
	 */
	private int[] getQueryParameterToAncestorMap(QueryInstance query, Object[] parentPath) {
		QueryInstance.QueryParameter[] parameters = query.getParameters();
		int[] parentMapping = new int[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			QueryInstance.QueryParameter qp = parameters[i];
			String parameterName = qp.advanceQueryName;
			for (int j = 0; j < parentPath.length; j++) {
				// Parameters are matched to ancestors by the ancestor's structure query name,
				// ignoring case. A parameter with no matching ancestor keeps the default value 0,
				// which points at the first element of the path, the root.
				String ancestorName = ((QueryObjectNode) parentPath[j]).getStructureElement().structureQuery.getName();
				if (parameterName.equalsIgnoreCase(ancestorName)) {
					parentMapping[i] = j;
					break;
				}
			}
		}
		return parentMapping;
	}

	/**
	 * Given a QueryInstance, find the child query that can be run for the specified QueryObjectNode.
	 * @param node
	 * @param query
	 * @return QueryInstance, or null if no query can be run for the object
	 * @throws SQLException
	 */
	private QueryInstance getQueryInstanceForObject(QueryObjectNode node, QueryInstance query) throws SQLException {
		QueryInstance retVal = null;

		// The path runs from the root down to this node, so index 0 is the root object.
		Object[] parentPath = node.pathToRoot();

		int[] parentMapping = getQueryParameterToAncestorMap(query, parentPath);

		QueryInstance[] childQueries = query.getChildQueries();
		for (int i = 0; i < childQueries.length; i++) {
			QueryInstance queryInstance = childQueries[i];
			QueryInstance.QueryParameter[] parameters = queryInstance.getParameters();

			boolean found = true;
			// for each parameter nominated in this query - e.g. Type, ProcessorType
			for (int j = 0; j < parameters.length; j++) {
				// Parameters that take their value from the parent query are bound when the query
				// is run, so they do not decide which child query is chosen.
				if (parameters[j].dependsOnParentQuery) {
					continue;
				} else {
					/*
					 * If the query parameter does not match the object with name equal
					 * to the query parameter value at that position name then continue.
					 * We match query parameter names with the object name of nodes in
					 * the path to the root of this node's position in the QueryObject tree
					 */
					String parameterValue = parameters[j].definition;
					// The child query's parameter index j is used to look up the mapping that was
					// built from the parent query's parameters. This assumes both queries list
					// their parameters in the same order.
					String correspondingAncestorName = ((QueryObjectNode) parentPath[parentMapping[j]]).getObjectName();
					if (!parameterValue.equalsIgnoreCase(correspondingAncestorName)) {
						found = false;
						break;
					}
				}
			}
			// The first child query whose fixed parameter values all match the ancestors' object
			// names is used. A child query with only parent-dependent parameters always matches.
			if (found) {
				retVal = queryInstance;
				break;
			}
		}
		return retVal;
	}

	/**
	 * Runs the query, and creates a QueryObject (e.g. "Heat Removal 1", "Processor 1a")
	 * for each row of first column of the query results set and associates them with the
	 * parentNode.  Then runStructureQuery is (recursively) called for each QueryObject
	 * @param query
	 * @param parentNode
	 * @throws QueryException
	 */
	private void createObjectsUsingQuery(QueryInstance query, QueryObjectNode parentNode) throws QueryException {
		String queryString = query.getQueryString();
		Object[][] results;
		try {
			results = query.getResult();
		} catch (SQLException e) {
			throw new QueryException("could not run query: " + queryString, e);
		}
		if (results != null) {
			int numInstances = results.length;

			for (int i = 0; i < numInstances; i++) {
				// Only the first column is used as the object name. Duplicate names create
				// separate sibling objects.
				Object result = results[i][0];

				if (result == null) {
					throw new QueryException("NULL value found in row " + i + ", in query: " + queryString);
				}

				String name = result.toString();

				QueryObjectNode queryObjectNode = new QueryObjectNode(this, name, null, parentNode);

				// Children are attached before their sub-structures run, so pathToRoot includes
				// this object when descendant queries are matched.
				parentNode.addChild(queryObjectNode);

				// run query recursively
				Iterator iter = subStructures.iterator();
				while (iter.hasNext()) {
					StructureElement structureElement = (StructureElement) iter.next();
					structureElement.runStructureQuery(queryObjectNode);
				}

			}
		}
	}

	/**
	 * Add all QueryObjects that are descendants of the specified QueryObject, to the view of the
	 * supplied MinervaMainFrame
	 * @param mmf
	 * @param parentObject
	 * @throws QueryException
	 */
	public void addObjectsToView(MinervaMainFrame mmf, QueryObjectNode parentObject) throws QueryException {
		// The four public passes must run in this order: structure, view, data, observations, then
		// inserts. Each pass checks a static flag that only the previous pass sets, and only when
		// that pass was run on the root object.
		if (!queryObjectTreeCreated) {
			throw new QueryException("Internal error - addObjectsToView called before runStructureQuery");
		}

		FamilyTreeNode parentNode;
		MetaDataTreeView mdtv = mmf.getLeftPane();
		if (parentObject == null) {
			// A null argument starts from the shared root object and the root of the tree view.
			parentObject = rootQueryObject;
			parentNode = (FamilyTreeNode) mdtv.getFamilyTreeModel().getRoot();
		} else {
			parentNode = parentObject.getDisplayNode();
		}
		List children = parentObject.getChildren();
		Iterator iter = children.iterator();
		while (iter.hasNext()) {
			QueryObjectNode child = (QueryObjectNode) iter.next();
			String objectName = child.getObjectName();
			MetaDataType mdt = child.getStructureElement().metaDataType;
			MetaDataItem mdi = new MetaDataItem(new NameDescription("Default", ""), mdt);
			try {
				Environment.out().println("Adding " + objectName + " to " + parentObject.getObjectName());
				FamilyTreeNode treeNode = mdtv.addMetaDataItem(parentNode, mdi, true, objectName);
				child.setDisplayNode(treeNode);
				child.setMdi(mdi);
			} catch (Exception e) {
				throw new QueryException(e.toString());
			}
			// Depth-first order means each child's display node is set before that child's own
			// children are added beneath it.
			addObjectsToView(mmf, child);
		}

		if (parentObject == rootQueryObject) {
			mdisCreated = true;
		}
	}

	/**
	 * Run the data queries associated with this QueryObjectNode
	 * @param queryObject
	 * @throws QueryException
	 */
	public void runDataQueries(QueryObjectNode queryObject) throws QueryException {
		
		if (!mdisCreated) {
			throw new QueryException("Cannot populate nodes until structure queries have been run");
		}

		MetaDataItem mdi = queryObject.getMdi();

		if (mdi != null) {
			ExtendedBNList bnList = mdi.getConnExtendedBNList();
			for (int i = 0; i < bnList.size(); i++) {
				ExtendedBN bn = bnList.getExtendedBNAtIndex(i);
				String bnName = bn.getName().getShortDescription();
				// Mappings are keyed by the BN short description, so they must match the "name"
				// given in the BN element of the nodeData XML.
				List nodeQueryMappingList = (List) nodeQueryMappingsPerBN.get(bnName);

				// if this StructureElement has no node mappings for the bn, skip to next
				// BN in BN list
				if (nodeQueryMappingList == null) {
					continue;
				}

				ArrayList evidenceList = new ArrayList<>();

				for (int j = 0; j < nodeQueryMappingList.size(); j++) {
					NodeQueryMapping nodeQueryMapping = (NodeQueryMapping) nodeQueryMappingList.get(j);
					String nodeName = nodeQueryMapping.getNodeName();
					ExtendedNode node = bn.getExtendedNodeWithUniqueIdentifier(nodeName);
					if (node == null) {
						Environment.out().println(
								"Node: " + nodeName + ", in BN, " + bnName + ", object " + queryObject.getObjectName()
										+ ", does not exist.");
					} else {
						QueryInstance query = nodeQueryMapping.getDataQuery();

						QueryInstance queryInstance = null;

						try {
							if (query.isHasMultipleChildren()) {
								queryInstance = getQueryInstanceForObject(queryObject, query);
							} else {
								queryInstance = query;
							}

							if (queryInstance != null) {
								// Running the query here caches the result on the instance, and
								// addObservations reads it back later without running it again.
								queryInstance.getResult();

								NodeEvidence evidence = new NodeEvidence(nodeName, queryInstance, nodeQueryMapping);

								evidenceList.add(evidence);
							}

						} catch (SQLException e) {
							throw new QueryException("could not run query: " + query.getQuery().getQuery(), e);
						}
					}
				}
				// This replaces any evidence from an earlier run for this BN. A BN that has
				// mappings but no runnable query still gets an empty list.
				queryObject.getBnToEvidenceMapping().put(bnName, evidenceList);
			}
		}

		List children = queryObject.getChildren();
		for (int i = 0; i < children.size(); i++) {
			QueryObjectNode currentNode = (QueryObjectNode) children.get(i);
			StructureElement structureForNode = currentNode.getStructureElement();
			structureForNode.runDataQueries(currentNode);
		}

		if (queryObject == rootQueryObject) {
			dataQueriesRun = true;
		}
	}

	/**
	 * Add observations to the BN for this QueryObjectNode, from the evidence in the queryObjectNode's bnToEvidenceMapping
	 * Also do the same for the children of the queryObjectNode
	 * @param mmf
	 * @param queryObject
	 * @throws QueryException
	 */
	public void addObservations(MinervaMainFrame mmf, QueryObjectNode queryObject) throws QueryException {
		if (!dataQueriesRun) {
			throw new QueryException("Cannot apply observations until data queries are run");
		}

		Environment.out().println("Adding observations for Query Object: " + queryObject.getObjectName());

		MetaDataItem mdi = queryObject.getMdi();

		if (mdi != null) {
			ExtendedBNList bnList = mdi.getConnExtendedBNList();
			for (int i = 0; i < bnList.size(); i++) {
				ExtendedBN bn = bnList.getExtendedBNAtIndex(i);
				String bnName = bn.getName().getShortDescription();
				List evidenceList = (List) queryObject.getBnToEvidenceMapping().get(bnName);
				// if no evidence to apply, skip to next BN in list
				if (evidenceList == null) {
					continue;
				} else {
					Environment.out().println("Adding observations for BN: " + bnName);
				}

				for (int j = 0; j < evidenceList.size(); j++) {
					NodeEvidence evidence = (NodeEvidence) evidenceList.get(j);
					String nodeName = evidence.getNodeName();
					String constantName = evidence.getNodeQueryMapping().getConstantName();
					int resultColumnToUse = evidence.getNodeQueryMapping().getColumnNumber();

					// Update queries only receive results after the model has been calculated.
					// They are kept in the evidence list for doInserts and skipped here.
					if (evidence.getQueryInstance().getQuery().isUpdate) {
						continue;
					} else {
						Object[][] results;
						String queryString;
						try {
							results = evidence.getQueryInstance().getResult();
							queryString = evidence.getQueryInstance().getQueryString();
						} catch (SQLException e1) {
							throw new QueryException("could not run query: "
									+ evidence.getQueryInstance().getQuery().getQuery(), e1);
						}

						boolean cloningAllowed = evidence.getNodeQueryMapping().isAllowCloning();

						// list of nodes to which observations applied
						List nodes = new ArrayList<>();
						List allNodes = bn.getExtendedNodes();
						Iterator iter = allNodes.iterator();
						while (iter.hasNext()) {
							ExtendedNode n = (ExtendedNode) iter.next();
							if (n.getConnNodeId().equals(nodeName)) {
								nodes.add(n);
							}
						}

						int numResults = results.length;
						// Nodes already in the BN that share this connected node id are reused
						// first, one per result row, and only rows beyond that count are cloned.
						// With 3 existing nodes and 5 rows, rows 0 to 2 set the existing nodes and
						// rows 3 and 4 clone.
						int numNodesWithName = nodes.size();
						int numExistingNodes = Math.min(numNodesWithName, numResults);
						int pasteOffset = 50;

						for (int k = 0; k < numResults; k++) {
							Object result = null;
							// A short row fails the whole pass rather than silently skipping the
							// node.
							if (resultColumnToUse >= results[k].length) {
								throw new QueryException(queryString + ", does not return enough columns for node: "
										+ nodeName);
							}
							try {
								result = results[k][resultColumnToUse];
							} catch (Exception e) {
								e.printStackTrace(Environment.err());
							}

							// A null cell sets no observation, but it still takes up its row
							// index, so it shifts which existing node the later rows are paired
							// with.
							if (result == null) {
								continue;
							}

							String value = result.toString();

							// Start from the first node with the name so that cloning always
							// copies that node. This needs at least one matching node whenever a
							// non-null result is present.
							ExtendedNode en = (ExtendedNode) nodes.get(0);

							// When cloning is not allowed, every surplus row falls back to the
							// first node, so each later row overwrites the observation that the
							// previous row set.
							if (k >= numExistingNodes) {
								if (cloningAllowed) {
									Environment.out().println("Cloning " + en.getName().getShortDescription());
									en = cloneNode(mmf, bn, en, pasteOffset);
									// Each clone is pasted 30 further right and down than the
									// last, starting at 50 from the source node, so clones do not
									// stack on one another. The offsets run 50, 80, 110 and so on.
									pasteOffset += 30;
								}
							} else {
								en = (ExtendedNode) nodes.get(k);
							}
							Environment.out().println("Setting " + en.getName().getShortDescription() + " to: " + value);
							generateMMFObservation(mmf, bn, en, value, constantName);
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

		if (queryObject == rootQueryObject) {
			observationsAdded = true;
		}
	}

	/**
	 * Generate an MMF observation on the node - e.g. an observation (state or value) for
	 * a non numeric node, a density for a numeric node or constant variable - by simulating
	 * observation entry using the node's GUI component object
	 * @param mmf
	 * @param bn
	 * @param en
	 * @param value
	 * @param constantName
	 */
	private void generateMMFObservation(MinervaMainFrame mmf, ExtendedBN bn, ExtendedNode en, String value,
			String constantName) {
		Model model = mmf.getCurrentModel();

		RightHandPane rhp = mmf.getRightPane();

		GraphicalViewManagerGC gvm = rhp.getGraphicalViewManager();

		ViewDC viewDC = gvm.configureForObject(model, bn);

		BNViewDC bnView = (BNViewDC) viewDC;

		String observationType = "ObservationValueProgramatic";

		// Ranked, Boolean and labelled nodes take a state observation. All other node types use
		// the programmatic value observation.
		if ((en instanceof RankedEN) || (en instanceof BooleanEN) || (en instanceof LabelledEN)) {
			observationType = "Observation";
		}

		// A constant name makes the value update that named expression variable instead of
		// entering an observation. A value that is not numeric, or any other failure, is only
		// printed.
		if (constantName != null) {
			VariableList variables = en.getExpressionVariables();
			try {
				Variable v = variables.getVariable(constantName);
				if (v != null) {
					double doubleValue = Double.parseDouble(value);
					en.updateExpressionVariable(v, v.getName(), doubleValue);
				}
			} catch (Exception e) {
				Environment.out().println(e.toString());
			}
		} else {

			// Observations always go into the first scenario of the model.
			Scenario scen1 = model.getScenarioAtIndex(0);

			bnView.generateObservation(observationType, scen1.getName().getShortDescription(), value, en);

			bnView.repaint();
		}
	}

	/**
	 * Return the BNView object for the supplied BN
	 * @param mmf
	 * @param bn
	 * @return BNViewDC 
	 */
	private BNViewDC getBnView(MinervaMainFrame mmf, ExtendedBN bn) {
		Model model = mmf.getCurrentModel();

		RightHandPane rhp = mmf.getRightPane();

		GraphicalViewManagerGC gvm = rhp.getGraphicalViewManager();

		ViewDC viewDC = gvm.configureForObject(model, bn);

		return (BNViewDC) viewDC;
	}

	/**
	 * Clone the supplied node. This appears to a user as a copy/paste in the BN drawer
	 * @param mmf
	 * @param bn
	 * @param en
	 * @param pasteOffset
	 * @return the newly cloned ExtendedNode
	 */
	private ExtendedNode cloneNode(MinervaMainFrame mmf, ExtendedBN bn, ExtendedNode en, int pasteOffset) {
		ExtendedNode retVal = null;
		// before pasting, get the node list so that we can tell what new node
		// has been added
		List nodes = bn.getExtendedNodes();
		// This is a snapshot of node identities taken before pasting. The new node is whichever
		// node after the paste is not reference-equal to any node in the snapshot.
		Object[] nodesBeforePaste = nodes.toArray();
		BNViewDC bnView = getBnView(mmf, bn);
		CanvassObject co = bnView.getFirstCanvassObjConnectedToObject(en);
		double x_posn = co.getPosition().x;
		double y_posn = co.getPosition().y;
		ArrayList nodeList = new ArrayList<>(1);
		nodeList.add(en);
		bnView.getCanvassObjConnectedToObject(nodeList, true, true);
		bnView.copy();
		// The clone is chosen as the first node that is new after the paste. If the paste added
		// nothing, the result is null.
		bnView.paste(x_posn + pasteOffset, y_posn + pasteOffset);
		nodes = bn.getExtendedNodes();
		Object[] nodesAfterPaste = nodes.toArray();
		for (int i = 0; i < nodesAfterPaste.length; i++) {
			ExtendedNode afterPaste = (ExtendedNode) nodesAfterPaste[i];
			boolean found = false;
			for (int j = 0; j < nodesBeforePaste.length; j++) {
				ExtendedNode beforePaste = (ExtendedNode) nodesBeforePaste[j];
				if (beforePaste == afterPaste) {
					found = true;
					break;
				}
			}
			// The break keeps only the first new node. If the paste added more than one node, the
			// others are ignored.
			if (found == false) {
				retVal = afterPaste;
				break;
			}
		}
		return retVal;
	}

	/**
	 * Perform any update inserts (from update queries) for the supplied QueryObjectNode
	 * @param model
	 * @param queryObject
	 * @throws QueryException
	 */
	public void doInserts(Model model, QueryObjectNode queryObject) throws QueryException {
		if (!observationsAdded) {
			throw new QueryException("Cannot perform inserts until observations are added");
		}

		MetaDataItem mdi = queryObject.getMdi();

		if (mdi != null) {
			ExtendedBNList bnList = mdi.getConnExtendedBNList();
			for (int i = 0; i < bnList.size(); i++) {
				ExtendedBN bn = bnList.getExtendedBNAtIndex(i);
				String bnName = bn.getName().getShortDescription();
				List evidenceList = (List) queryObject.getBnToEvidenceMapping().get(bnName);
				// if no evidence to apply, skip to next BN in list
				if (evidenceList == null) {
					continue;
				}

				for (int j = 0; j < evidenceList.size(); j++) {
					NodeEvidence evidence = (NodeEvidence) evidenceList.get(j);
					String nodeName = evidence.getNodeName();

					if (evidence.getQueryInstance().getQuery().isUpdate) {
						UpdateInstance ui = (UpdateInstance) evidence.getQueryInstance();

						// The node is looked up by unique identifier, so clones made during
						// addObservations are not the target of inserts.
						ExtendedNode en = bn.getExtendedNodeWithUniqueIdentifier(nodeName);

						MarginalDataItem marginalDataItem = getDataItem(model, bn, en);

						try {
							ui.applyObservationResults(marginalDataItem);
						} catch (SQLException e) {
							throw new QueryException(e.toString());
						}
					} else {
						continue;
					}
				}
			}
		}
		List children = queryObject.getChildren();
		for (int i = 0; i < children.size(); i++) {
			QueryObjectNode currentNode = (QueryObjectNode) children.get(i);
			StructureElement structureForNode = currentNode.getStructureElement();
			structureForNode.doInserts(model, currentNode);
		}
	}

	/**
	 * Get the single marginal data item from the marginal data store for the specified EN
	 * @param model
	 * @param bn
	 * @param en
	 */
	private MarginalDataItem getDataItem(Model model, ExtendedBN bn, ExtendedNode en) {
		MarginalDataStore mds = model.getMarginalDataStore();

		MarginalDataItemList mdil = mds.getMarginalDataItemListForNode(bn, en);

		List dataItems = mdil.getMarginalDataItems();

		// Only the item for scenario 0 is used, which matches the scenario that received the
		// observations.
		int scenarioNumber = 0;
		return (MarginalDataItem) dataItems.get(scenarioNumber);
	}

	/**
	 * Retrieve the query with the specified name from the class query model.
	 * @param queryModel
	 * @param queryName
	 * @return the retrieved QueryInstance
	 * @throws QueryException
	 */
	private QueryInstance findStructureQuery(ClassQueryModel queryModel, String queryName) throws QueryException {
		QueryInstance structureQuery = queryModel.findMasterQuery(queryName);
		if (structureQuery == null) {
			throw new QueryException("Query, " + queryName + ", not found for structure, " + structureName);
		}
		if (!structureQuery.getQuery().isStructureQuery()) {
			throw new QueryException("Query, " + queryName + ", for structure, " + structureName
					+ ", is not a Structure Query");
		}
		return structureQuery;
	}

	/**
	 * Parse an XmlHelper containing an XML description of a model structure.
	 * This creates and links the StructureElement objects that define the
	 * StructureElement tree
	 * @param queryModel
	 * @param model
	 * @param parent
	 * @param nodeHelper
	 * @throws QueryException
	 */
	public StructureElement(ClassQueryModel queryModel, Model model, StructureElement parent, XmlHelper nodeHelper)
			throws QueryException {
		MetaData metaData;
		MetaDataType rootType;
		String rootName;
		structureName = nodeHelper.getValue("name");
		subStructures = new ArrayList<>(10);
		nodeQueryMappingsPerBN = new HashMap<>();
		parentElement = parent;
		if (parent != null) {
			// A sub-structure's name must equal, ignoring case, one of the child metadata types of
			// its parent's type.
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
				throw new QueryException("Type: " + parentElement.metaDataType.toString() + ", has no child: "
						+ structureName);
			}
		} else {
			metaData = model.getMetaData();
			rootType = metaData.getRootMDType();
			rootName = rootType.toString();
			if (!rootName.equalsIgnoreCase(structureName)) {
				throw new QueryException("Root of XML structure, " + structureName + ", does not match model root, "
						+ rootName);
			}
			metaDataType = rootType;
			// Building a root structure resets the static root and root object. Only one structure
			// tree can be active at a time, and the pass flags are not reset here.
			rootStructure = this;

			// create root query object in the newly created structure
			rootQueryObject = new QueryObjectNode(this, null, null, null);
		}

		int subNodeCount = nodeHelper.getsubnodecount();
		String queryName = nodeHelper.getValue("query");

		// A structure without a "query" attribute creates no objects of its own.
		if (queryName != null) {
			structureQuery = findStructureQuery(queryModel, queryName);
		}

		for (int i = 0; i < subNodeCount; i++) {
			String subnodeName = nodeHelper.getSubnodeName(i);
			XmlHelper subnodeHelper = nodeHelper.getHelper(i);

			if (subnodeName.equalsIgnoreCase("nodeData")) {
				// Several nodeData sections are allowed. A repeated BN name replaces the earlier
				// mapping list.
				parseBNData(subnodeHelper);
			}

			// if sub-structure detected, create the sub-structure and add it to the current structure.
			// Note that the constructor is self-referential, allowing to create a hierarchy of structures
			// that follows the specified XML
			if (subnodeName.equalsIgnoreCase("structure")) {
				StructureElement subStruct = new StructureElement(queryModel, model, this, subnodeHelper);
				subStructures.add(subStruct);
			}
		}

	}

	/**
	 * Parse the node data section of an XmlHelper containing an
	 * XML definition of a model structure
	 * @param nodeHelper
	 * @throws QueryException
	 */
	private void parseBNData(XmlHelper nodeHelper) throws QueryException {
		int subNodeCount = nodeHelper.getsubnodecount();
		for (int i = 0; i < subNodeCount; i++) {
			String subnodeName = nodeHelper.getSubnodeName(i);
			XmlHelper subnodeHelper = nodeHelper.getHelper(i);

			if (subnodeName.equalsIgnoreCase("BN")) {
				String bnName = subnodeHelper.getValue("name");
				ArrayList nodeQueryMappings = new ArrayList<>(10);
				parseNodeMapping(subnodeHelper, nodeQueryMappings);
				nodeQueryMappingsPerBN.put(bnName, nodeQueryMappings);
			}
		}

	}

	/**
	 * Parse a node mapping given as a section of an XmlHelper containing an
	 * XML definition of a model structure.
	 * @param nodeHelper
	 * @param nodeQueryMappings
	 * @throws QueryException
	 */
	private void parseNodeMapping(XmlHelper nodeHelper, List nodeQueryMappings) throws QueryException {
		int subNodeCount = nodeHelper.getsubnodecount();
		for (int i = 0; i < subNodeCount; i++) {
			String subnodeName = nodeHelper.getSubnodeName(i);
			XmlHelper subnodeHelper = nodeHelper.getHelper(i);

			if (subnodeName.equalsIgnoreCase("node")) {
				NodeQueryMapping nqm = NodeQueryMapping.parseNodeMapping(ClassQueryModel.classQueryModel, subnodeHelper);
				nodeQueryMappings.add(nqm);
			}
		}
	}

}
