package uk.co.weltevik.minerva.model.querymodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.weltevik.minerva.guicomponents.tree.FamilyTreeNode;
import uk.co.weltevik.minerva.model.metadata.MetaDataItem;

/**
 * One object of the query-object tree (e.g. "Processor 1a"): the structure element whose query
 * made it, its metadata item and tree node once shown, its children, and per BN name the evidence
 * its data queries gave.
 */
public class QueryObjectNode {
	private final StructureElement structureElement;
	private final String objectName;
	private MetaDataItem mdi;
	private final QueryObjectNode parent;
	private final List children = new ArrayList();
	private final HashMap bnToEvidenceMapping = new HashMap();
	private FamilyTreeNode displayNode;

	public QueryObjectNode(StructureElement structureElement, String objectName, MetaDataItem mdi,
			QueryObjectNode parent) {
		this.structureElement = structureElement;
		this.objectName = objectName;
		this.mdi = mdi;
		this.parent = parent;
	}

	/**
	 * The child's parent is fixed by its constructor. Adding it here does not change that parent.
	 */
	public void addChild(QueryObjectNode child) {
		children.add(child);
	}

	/** The path from the root down to this object, the root first. */
	public Object[] pathToRoot() {
		List path = new ArrayList();
		// Inserting at 0 while walking up puts the root first. For example, root, child and
		// grandchild give [root, child, grandchild].
		for (QueryObjectNode n = this; n != null; n = n.parent) path.add(0, n);
		return path.toArray();
	}

	public StructureElement getStructureElement() {
		return structureElement;
	}

	public String getObjectName() {
		return objectName;
	}

	/**
	 * Returns the live list, so changes made through it change this node's children.
	 */
	public List getChildren() {
		return children;
	}

	public MetaDataItem getMdi() {
		return mdi;
	}

	public void setMdi(MetaDataItem mdi) {
		this.mdi = mdi;
	}

	/**
	 * Returns the live map, so evidence put into it is kept by this node.
	 */
	public HashMap getBnToEvidenceMapping() {
		return bnToEvidenceMapping;
	}

	public FamilyTreeNode getDisplayNode() {
		return displayNode;
	}

	public void setDisplayNode(FamilyTreeNode displayNode) {
		this.displayNode = displayNode;
	}

	public String toString() {
		return objectName;
	}
}
