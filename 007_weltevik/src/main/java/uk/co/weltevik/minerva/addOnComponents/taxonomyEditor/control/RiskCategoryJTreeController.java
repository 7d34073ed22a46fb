/*
 * Keeps a Swing JTree of risk categories in step with a TaxonomyDocument: each user action changes
 * the document and the tree's DefaultTreeModel, so the view shows the edit. Tree nodes carry
 * XMLElementWrapper user objects, and the document supplies the root node and the wrappers for new
 * elements. Most actions work on the node last selected in the JTree. Moves go through a
 * TreeItemSelectionDialogController, where the user picks a new parent or sibling. selectTaxonomy
 * swaps the model root for another tree held by the document.
 */
package uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.control;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.model.TaxonomyDocument;
import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.model.XMLElementWrapper;
import uk.co.weltevik.minerva.util.Environment;

public class RiskCategoryJTreeController {
	private DefaultMutableTreeNode root;
	private JTree categoryJTree;
	private DefaultTreeModel defaultTreeModel;
	private TaxonomyDocument taxonomyDocument;
	private TaxonomyEditorImpl taxonomyEditorImpl;

	/**
	 * Id of the tree last chosen through selectTaxonomy; currentRoot holds that tree's root and
	 * starts as the document root.
	 */
	private String currentlySelectedTree;
	private DefaultMutableTreeNode currentRoot;

	public RiskCategoryJTreeController(TaxonomyEditorImpl taxonomyEditorImpl) {
		this.taxonomyEditorImpl = taxonomyEditorImpl;
		taxonomyDocument = taxonomyEditorImpl.getXMLParser();
		root = taxonomyDocument.getRoot();
		currentRoot = root;
		categoryJTree = new JTree(root);
		// A JTree built from a TreeNode creates a DefaultTreeModel, so this cast holds; structural
		// edits go through this model so the JTree receives insert and remove events.
		defaultTreeModel = (DefaultTreeModel) categoryJTree.getModel();
	}

	public TreeModel getTreeModel() {
		return categoryJTree.getModel();
	}

	public JTree getJTree() {
		return categoryJTree;
	}

	public void insertChild() {
		String input;

		// A null input means the dialog was cancelled and nothing happens; an empty name falls
		// back to a default label.
		input = JOptionPane.showInputDialog("Please enter a name for the Category");

		if (input != null) {

			if (input.equals("")) {
				input = "new child";
			}

			DefaultMutableTreeNode sourceNode = getSelectedTreeNode();
			XMLElementWrapper sourceElement = (XMLElementWrapper) sourceNode.getUserObject();

			// The element is added to the document first, then its node is appended as the last
			// child, since the index equals the current child count.
			XMLElementWrapper element = taxonomyDocument.addElement(sourceElement, input);
			DefaultMutableTreeNode targetNode = new DefaultMutableTreeNode(element);

			addToCategoryJTreeModel(targetNode, sourceNode, sourceNode.getChildCount());

		}
	}

	public void insertSibling() {
		String input;

		input = JOptionPane.showInputDialog("Please enter a name for the Category");

		if (input != null) {

			if (input.equals("")) {
				input = "new sibling";
			}

			// Selecting the root gives a null parent, so the NullPointerException from reading its
			// user object is reported as an invalid sibling.
			try {
				DefaultMutableTreeNode sourceNode = getSelectedTreeNode();

				DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) sourceNode.getParent();
				XMLElementWrapper parentElement = (XMLElementWrapper) parentNode.getUserObject();
				XMLElementWrapper element = taxonomyDocument.addElement(parentElement, input);
				DefaultMutableTreeNode targetNode = new DefaultMutableTreeNode(element);

				addToCategoryJTreeModel(targetNode, parentNode, parentNode.getChildCount());
			} catch (NullPointerException e) {
				JOptionPane.showMessageDialog(null, "You have attempted to add an invalid sibling.");
			}

		}
	}

	/**
	 * A chosen parent puts the node first among its children (index 0); a chosen sibling puts it
	 * right after that sibling, e.g. a sibling at index 2 gives position 3.
	 */
	public void moveRiskCategoryNode() {

		DefaultMutableTreeNode sourceNode = getSelectedTreeNode();

		TreeItemSelectionDialogController treeItemSelectionDialogController = new TreeItemSelectionDialogController(
				sourceNode, defaultTreeModel, taxonomyEditorImpl.getParentWindow(), taxonomyEditorImpl.getXMLParser());

		treeItemSelectionDialogController.run();

		DefaultMutableTreeNode parentNode = treeItemSelectionDialogController.getSelectedParentTreeNode();

		if (parentNode == null) {
			DefaultMutableTreeNode siblingNode = treeItemSelectionDialogController.getSelectedSiblingNode();
			if (siblingNode == null) {
				return;
			}
			parentNode = (DefaultMutableTreeNode) siblingNode.getParent();
			treeItemSelectionDialogController = null;
			moveToNewParentNode(parentNode, sourceNode, parentNode.getIndex(siblingNode) + 1);

			return;
		}

		treeItemSelectionDialogController = null;
		moveToNewParentNode(parentNode, sourceNode, 0);
	}

	private XMLElementWrapper getSelectedXMLElementWrapper() {
		DefaultMutableTreeNode selectedNode = getSelectedTreeNode();
		if (selectedNode == null) {
			return null;
		}
		return (XMLElementWrapper) selectedNode.getUserObject();
	}

	private void moveToNewParentNode(DefaultMutableTreeNode parentNode, DefaultMutableTreeNode sourceNode,
			int position) {

		if (isValidCategoryMove(sourceNode, parentNode)) {
			// Removing the node from the same parent shifts the later indices down by one
			if (sourceNode.getParent() == parentNode && parentNode.getIndex(sourceNode) < position) {
				// Example: children [A,S,B,C] with S at index 1 and sibling C at index 3 give
				// position 4; after S is removed only three children remain, so position 3 places
				// S after C.
				position--;
			}
			Environment.out().println("This is the position" + position);
			// Removing and reinserting through the model fires the events the JTree needs; the
			// document is then told only the new parent, not the position.
			defaultTreeModel.removeNodeFromParent(sourceNode);
			defaultTreeModel.insertNodeInto(sourceNode, parentNode, position);

			taxonomyDocument.moveRiskCategoryNode(sourceNode, parentNode);
			categoryJTree.repaint();
		}

	}

	/**
	 * Runs the selection dialog and returns only the parent choice, ignoring any sibling choice;
	 * null if no parent was picked.
	 */
	private DefaultMutableTreeNode getParentTreeNodeFromMoveDialog(DefaultMutableTreeNode sourceNode,
			DefaultTreeModel model) {

		TreeItemSelectionDialogController treeItemSelectionFrameController = new TreeItemSelectionDialogController(
				sourceNode, model, taxonomyEditorImpl.getParentWindow(), taxonomyEditorImpl.getXMLParser());

		treeItemSelectionFrameController.run();

		DefaultMutableTreeNode parentNode = treeItemSelectionFrameController.getSelectedParentTreeNode();
		treeItemSelectionFrameController = null;

		return parentNode;
	}

	private boolean isValidCategoryMove(DefaultMutableTreeNode sourceNode, DefaultMutableTreeNode parentNode) {

		// isNodeAncestor also returns true when both nodes are the same, so this check comes first
		// to give the self-move its own message.
		if (sourceNode == parentNode) {

			JOptionPane.showMessageDialog(null, "You can not move an item onto its self.");
			return false;
		}

		// True when sourceNode lies on the path from parentNode up to the root, i.e. the target is
		// inside the moved subtree.
		if (parentNode.isNodeAncestor(sourceNode)) {
			JOptionPane.showMessageDialog(null, "You can not move an item onto it's children.");
			return false;
		}

		return true;
	}

	public void deleteSelectedRiskCategory() {
		DefaultMutableTreeNode sourceNode = getSelectedTreeNode();
		if (sourceNode != null) {
			// Only elements tagged CATEGORY_TAG may be deleted here; other items must be
			// unassigned instead.
			if (isValidDeletion((XMLElementWrapper) sourceNode.getUserObject())) {
				XMLElementWrapper category = (XMLElementWrapper) sourceNode.getUserObject();

				taxonomyDocument.removeElementAndChildren(category.getXMLElement());

				defaultTreeModel.removeNodeFromParent(sourceNode);

			}
		}

	}

	public void editSelectedRiskCategory() {

		DefaultMutableTreeNode sourceNode = getSelectedTreeNode();

		String input = JOptionPane.showInputDialog("Please enter a new name for the category.");

		if (input != null) {

			// The rename changes only the wrapped element, not the tree structure, so a repaint is
			// used rather than a model event.
			taxonomyDocument.editCategoryElementName((XMLElementWrapper) sourceNode.getUserObject(), input);

			categoryJTree.repaint();
		}
	}

	private boolean isValidDeletion(XMLElementWrapper element) {
		String attribute = element.getXMLElement().getTagName();

		if (attribute.equals(TaxonomyDocument.CATEGORY_TAG)) {
			return true;
		} else {
			JOptionPane.showMessageDialog(null, "You can not delete this item. \n Please unassign it first.");
			return false;
		}

	}

	private void addToCategoryJTreeModel(DefaultMutableTreeNode targetNode, DefaultMutableTreeNode sourceNode,
			int location) {

		defaultTreeModel.insertNodeInto(targetNode, sourceNode, location);

	}

	public boolean isItemInTree(Object searchObject) {

		return taxonomyDocument.isItemInTree(searchObject);

	}

	public void selectTaxonomy(String treeId) {
		currentlySelectedTree = treeId;
		currentRoot = taxonomyDocument.selectRiskCategoryTree(currentlySelectedTree);

		// setRoot makes the model fire a structure change, so the JTree redraws from the new root.
		defaultTreeModel.setRoot(currentRoot);
	}

	public void unAssignItemToTaxonomyTree() {

		DefaultMutableTreeNode souceNode = getSelectedTreeNode();
		Object sourceObject = souceNode.getUserObject();
		// Removal happens only for items the document reports as present; the node leaves the
		// model, its element and children leave the document, and the editor then repaints every
		// tree.
		if (taxonomyDocument.isItemInTree(sourceObject)) {

			defaultTreeModel.removeNodeFromParent(souceNode);
			taxonomyDocument.removeElementAndChildren(((XMLElementWrapper) sourceObject).getXMLElement());

			taxonomyEditorImpl.repaintTrees();
		}

	}

	/**
	 * Appends a copy of sourceNode's user object as a new last child of the selected node, after
	 * checkIsValidAssignment approves the pair.
	 */
	void assignItemToTree(DefaultMutableTreeNode sourceNode) {
		DefaultMutableTreeNode targetNode = getSelectedTreeNode();

		if (checkIsValidAssignment(sourceNode, targetNode)) {

			XMLElementWrapper sourceElement = taxonomyDocument.addElement(
					(XMLElementWrapper) targetNode.getUserObject(), sourceNode.getUserObject());

			DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(sourceElement);

			String nodeAttribute = sourceElement.getXMLElement().getTagName();

			// Risk nodes become leaves that cannot accept children, which later assignments check
			// through getAllowsChildren.
			if (nodeAttribute.equals(TaxonomyDocument.RISK_NODE_TAG)) {
				newNode.setAllowsChildren(false);

			}

			try {
				// insertNodeInto throws IllegalStateException when the target disallows children;
				// the method then just returns.
				defaultTreeModel.insertNodeInto(newNode, targetNode, targetNode.getChildCount());
			} catch (java.lang.IllegalStateException e) {
				return;
			}

		} else {
			JOptionPane.showMessageDialog(null, "You've attempted an invalid assignment.", "Assignment Error",
					JOptionPane.WARNING_MESSAGE);
		}

	}

	private boolean checkIsValidAssignment(DefaultMutableTreeNode sourceNode, DefaultMutableTreeNode targetNode) {
		XMLElementWrapper targetXMLElement = (XMLElementWrapper) targetNode.getUserObject();
		String targetType = targetXMLElement.getXMLElement().getTagName();

		// Valid only when all three fail: the item is not already in the document's tree, the
		// target allows children, and the target is not a "tree" element.
		if (!(isItemInTree(sourceNode.getUserObject()) || !(targetNode.getAllowsChildren())
				|| targetType.equals("tree"))) {
			return true;
		}

		return false;
	}

	void setCellRenderer(RiskObjectTreeCellRenderer treeCellRenderer) {
		categoryJTree.setCellRenderer(treeCellRenderer);

	}

	public DefaultMutableTreeNode getSelectedTreeNode() {
		// Returns null when nothing is selected.
		return (DefaultMutableTreeNode) categoryJTree.getLastSelectedPathComponent();
	}

	public String getSelectedNodeDescription() {
		// The wrapper is null when nothing is selected and is passed to the document as it is; the
		// setter below does the same.
		XMLElementWrapper item = getSelectedXMLElementWrapper();
		return taxonomyDocument.getSelectedNodeDescription(item);
	}

	public void setSelectedNodeDescription(String text) {
		XMLElementWrapper item = getSelectedXMLElementWrapper();
		taxonomyDocument.updateDescription(item, text);
	}

}
