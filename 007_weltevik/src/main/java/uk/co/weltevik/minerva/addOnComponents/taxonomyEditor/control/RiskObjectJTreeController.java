/*
 * Builds and edits a Swing tree of the model's risk objects: a root labelled with the model's
 * short description, one child per ExtendedBN, and under each a leaf per ExtendedNode. Each edit
 * (insert, remove, rename, move) changes the Model, the main frame's views and the
 * TaxonomyDocument alongside the DefaultTreeModel, so the tree stays in step with the data it
 * shows. Items are identified by ID strings, either the BN id alone or 'bnId:nodeId', which
 * hasItem, getRiskName and the document updates share. setTaxonomyDocument must be called before
 * any move, remove or rename, since those calls use the document.
 */
package uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.control;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.model.TaxonomyDocument;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginExNodeProperties;
import uk.co.weltevik.minerva.guicomponents.tree.FamilyTreeNode;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNList;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeNotFoundException;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minervaapps.basicminerva.MetaDataTreeView;

public class RiskObjectJTreeController
{

    private Model model;
    private DefaultMutableTreeNode root;
    private JTree riskObjectJTree;
    private DefaultTreeModel treeModel;
    /**
     * Scratch result for hasItem: reset to false at each call and then set by the recursive
     * setHasItem walk.
     */
    private boolean hasItem = false;
    /**
     * Scratch result for getNode: cleared at each call and filled by the recursive setTempNode
     * walk.
     */
    private DefaultMutableTreeNode tempNode = null;
    /**
     * Incremented once per addRiskNode call.
     */
    private int nodeCounter = 0;
    private TaxonomyEditorImpl taxonomyEditorImpl;
    /**
     * Set after construction through setTaxonomyDocument and null until then.
     */
    private TaxonomyDocument taxonomyDocument;

    public RiskObjectJTreeController(Model model, TaxonomyEditorImpl taxonomyEditorImpl)
    {
        this.model = model;
        this.taxonomyEditorImpl = taxonomyEditorImpl;
        // The tree is built once, here, from the model's current content; later edits update it
        // step by step through treeModel.
        initRiskObjectTreeModel();
    }

    private void initRiskObjectTreeModel()
    {
        // The root holds a plain String, not an ExtendedBN, so the type checks in this class skip
        // it and RiskTreeController refuses to assign it.
        root = new DefaultMutableTreeNode(model.getName().getShortDescription());
        // Children are added before the JTree exists, so no model events are needed for them.
        processNodes();
        riskObjectJTree = new JTree(root);
        // JTree(TreeNode) wraps the root in a DefaultTreeModel, which is why this cast holds;
        // later edits go through treeModel so the view is notified.
        treeModel = (DefaultTreeModel) riskObjectJTree.getModel();
    }

    private void processNodes()
    {
        ExtendedBNList BNList = model.getExtendedBNList();
        int[] bnIdList = BNList.getAllExtendedBNIds();
        for (int i = 0; i < bnIdList.length; i++)
        {
            try
            {
                ExtendedBN BN = BNList.getExtendedBN(bnIdList[i]);
                DefaultMutableTreeNode node = new DefaultMutableTreeNode(BN);
                root.add(node);
                if (!BN.getExtendedNodes().isEmpty())
                { //If extended nodes exist.. Build these too;
                    buildExtendedNodes(BN, node);
                }
            }
            catch (ExtendedBNNotFoundException ex)
            {
                // A BN id the list reports but cannot resolve is logged and skipped, so the
                // remaining BNs still load.
                Logger.getLogger(RiskObjectJTreeController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private void buildExtendedNodes(ExtendedBN BN, DefaultMutableTreeNode node)
    {
        List children = BN.getExtendedNodes();
        for (int j = 0; j < children.size(); j++)
        {
            ExtendedNode extNode = (ExtendedNode) children.get(j);
            DefaultMutableTreeNode child = new DefaultMutableTreeNode(extNode);
            // With allowsChildren false, DefaultMutableTreeNode rejects any child inserted under
            // this node, so nothing can be nested below a risk node.
            child.setAllowsChildren(false);
            node.add(child);
        }
    }

    /**
     * Asks the user, through a TreeItemSelectionDialogController, where to put the selected node.
     * Choosing a parent puts the node first under that parent. Choosing a child puts it into that
     * child's parent at the child's index, so a sibling at index 2 gives position 2. Choosing
     * neither leaves the tree unchanged.
     */
    public void moveRiskObject()
    {
        //------- Get the JTree node being moved
        DefaultMutableTreeNode sourceNode = getSelectedNode();
        //----- Get the target node to which the node will be connected
        TreeItemSelectionDialogController treeItemSelectionFrameController = new TreeItemSelectionDialogController(sourceNode, treeModel, taxonomyEditorImpl.getParentWindow(),  taxonomyEditorImpl.getXMLParser());
        treeItemSelectionFrameController.run();
        DefaultMutableTreeNode parentNode = treeItemSelectionFrameController.getSelectedParentTreeNode();

        if (parentNode == null)
        {
            DefaultMutableTreeNode siblingNode = treeItemSelectionFrameController.getSelectedChildTreeNode();
            if (siblingNode == null)
            {
                return;
            }

            parentNode = (DefaultMutableTreeNode) siblingNode.getParent();
            moveToNewParentNode(parentNode, sourceNode, (parentNode.getIndex(siblingNode)));
            treeItemSelectionFrameController = null;
            return;
        }
        treeItemSelectionFrameController = null;
        moveToNewParentNode(parentNode, sourceNode, 0);

    }

    /**
     * Applies one move to both the Swing model and the TaxonomyDocument. The node is detached
     * before it is inserted, since a tree node cannot have two parents, and both calls fire model
     * events so the view updates.
     */
    private void moveToNewParentNode(DefaultMutableTreeNode parentNode, DefaultMutableTreeNode sourceNode, int position)
    {

        if (isValidNodeMove(sourceNode, parentNode))
        {
            treeModel.removeNodeFromParent(sourceNode);
            treeModel.insertNodeInto(sourceNode, parentNode, position);
            // The document is given only the new parent, not the position.
            taxonomyDocument.moveRiskCategoryNode(sourceNode, parentNode);
            Environment.out().println(position);

            riskObjectJTree.repaint();
        }
    }

    /**
     * Rejects only a move of a node onto itself.
     */
    private boolean isValidNodeMove(DefaultMutableTreeNode sourceNode, DefaultMutableTreeNode parentNode)
    {
        if (sourceNode == parentNode)
        {
            return false;
        }
        return true;
    }

    /**
     * Removes the selected tree item, choosing the path by the type of its user object; an empty
     * selection or the String root does nothing.
     */
    public void removeRiskObjectNode()
    {
        DefaultMutableTreeNode sourceNode = (DefaultMutableTreeNode) riskObjectJTree.getLastSelectedPathComponent();
        if (sourceNode == null)
        {
            return;
        }
        Object sourceObject = sourceNode.getUserObject();

        if (isExtendedBN(sourceObject))
        {
            removeRiskObject(sourceNode);
        }
        else if (isExtendedNode(sourceObject))
        {
            removeRiskNode(sourceNode);
        }
    }

    private void removeRiskObject(DefaultMutableTreeNode removalNode)
    {
        ExtendedBN removalBN = (ExtendedBN) removalNode.getUserObject();
        // An item still assigned in the taxonomy is refused with a message; for a BN the check
        // goes by its short description.
        if (taxonomyDocument.isItemAssignedInTaxonomy(removalBN.getName().getShortDescription()))
        {
            JOptionPane.showMessageDialog(null, "Please unassign " + removalBN.getName().getShortDescription() + " before attempting removal.");
        }
        else
        {
            try
            {
                // The model and the main frame are updated first and the tree node is removed
                // last, so a ModelException leaves the object shown in the tree.
                model.removeExtendedBNs(removalBN, false);
                ExtendedNodeUtils.removeExtendedBN(taxonomyEditorImpl.getMinervaMainFrame(), removalBN);
                treeModel.removeNodeFromParent(removalNode);
            }
            catch (ModelException ex)
            {
                Logger.getLogger(RiskObjectJTreeController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public void removeRiskNode(DefaultMutableTreeNode removalNode)
    {
        ExtendedNode removalExtendedNode = (ExtendedNode) removalNode.getUserObject();
        // Unlike removeRiskObject, the assignment check here takes the ExtendedNode object itself.
        if (taxonomyDocument.isItemAssignedInTaxonomy(removalExtendedNode))
        {
            JOptionPane.showMessageDialog(null, "Please unassign " + removalExtendedNode.getName().getShortDescription() + " before attempting removal.");
        }
        else
        {
            // The parent BN is looked up while the node still belongs to it, before it is removed.
            ExtendedBN parentBN = model.getExtendedBNForNode(removalExtendedNode);
            try
            {
                parentBN.removeExtendedNode(removalExtendedNode);
                ExtendedNodeUtils.removeCanvasNode(taxonomyEditorImpl.getMinervaMainFrame(),removalExtendedNode);
                treeModel.removeNodeFromParent(removalNode);
            }
            catch (ExtendedBNException ex)
            {
                Logger.getLogger(RiskObjectJTreeController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Creates a new ExtendedBN in the model and shows it as the first child of the root.
     */
    public void insertRiskObject()
    {
        ExtendedBN newRiskObject = addRiskObject();
        DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(newRiskObject);
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
        treeModel.insertNodeInto(newNode, root, 0);
    }

    /**
     * Inserts a node as a child of the node that is selected in the tree list
     */
    public void insertRiskNode()
    {
        DefaultMutableTreeNode sourceNode = getSelectedNode();
        if (sourceNode != null)
        {
            Object sourceObject = sourceNode.getUserObject();

            // Only a selected risk object takes a new node, which goes in at index 0; a selected
            // node or the root does nothing.
            if (isExtendedBN(sourceObject))
            {
                ExtendedNode node = addRiskNode((ExtendedBN) sourceObject);
                DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(node);
                treeModel.insertNodeInto(newNode, sourceNode, 0);
            }
        }
    }

    /**
     * Renames the selected item in the main frame and in the TaxonomyDocument, then repaints the
     * editor's trees. It reads the current selection itself, so the selection must not change
     * between the user's choice and this call.
     */
    protected void renameItem(String newName)
    {
        DefaultMutableTreeNode sourceNode = getSelectedNode();
        if (sourceNode != null)
        {
            Object sourceObject = sourceNode.getUserObject();

            if (isExtendedBN(sourceObject))
            {
                // A BN is renamed through the left pane's family tree node that matches it, and
                // the document gets the new name under the BN's ID string.
                MetaDataTreeView leftPane = taxonomyEditorImpl.getMinervaMainFrame().getLeftPane();
                FamilyTreeNode node = leftPane.selectNodeCorrespondingToExtendedBN((ExtendedBN) sourceObject);
                leftPane.renameFamilyTreeNode(node, newName);
                taxonomyDocument.updateExtendedBnName(getBnID((ExtendedBN) sourceObject), newName);
            }
            else if (isExtendedNode(sourceObject))
            {
                ExtendedNode exNode = (ExtendedNode) sourceObject;
                ExtendedBN parentBN = model.getExtendedBNForNode(exNode);
                // The name is cloned, so the change reaches the node only through applyNodeName,
                // which receives the new NameDescription together with the parent BN.
                NameDescription nd = (NameDescription) exNode.getName().clone();
                nd.setShortDescription(newName);
                PluginExNodeProperties.applyNodeName(nd, exNode, parentBN, taxonomyEditorImpl.getParentWindow());
                taxonomyDocument.updateExtendedNodeName(getNodeID(exNode), newName);
            }
            taxonomyEditorImpl.repaintTrees();
        }
    }

    private DefaultMutableTreeNode getSelectedNode()
    {
        return (DefaultMutableTreeNode) riskObjectJTree.getLastSelectedPathComponent();
    }

    public TreeModel getTreeModel()
    {
        return riskObjectJTree.getModel();
    }

    public JTree getRiskObjectJTree()
    {
        return riskObjectJTree;
    }

    public ExtendedBN getParentBN(ExtendedNode childNode)
    {
        return model.getExtendedBNForNode(childNode);
    }

    /**
     * Reports whether any tree item carries the given ID string, walking the whole tree from the
     * root; for example '3' matches the BN with id 3 and '3:5' matches node 5 inside it.
     */
    public boolean hasItem(String itemName)
    {
        hasItem = false;
        DefaultMutableTreeNode treeRootNode = getTreeRootNode();
        setHasItem(treeRootNode, itemName);
        return hasItem;
    }

    /**
     * Returns the root node of the tree
     *
     * @return the root node
     */
    private DefaultMutableTreeNode getTreeRootNode()
    {
        return (DefaultMutableTreeNode) treeModel.getRoot();
    }

    /**
     * Helper method for recursive method calling to find ID from BN. If method
     * finds equality between search strings, it sets HasItem.
     *
     * @param node - tree node DefaultMutableTreeNode node
     * @param itemName - ID String user is searching for
     */
    private void setHasItem(DefaultMutableTreeNode node, String itemName)
    {
        Object nodeObject = node.getUserObject();
        if (isExtendedBN(nodeObject))
        {
            ExtendedBN eBN = (ExtendedBN) nodeObject;
            String testValue = getBnID(eBN);
            if (testValue.equals(itemName))
            {
                // The walk does not stop at a match, and hasItem is only ever set to true here, so
                // a later non-matching item cannot clear it.
                hasItem = true;
            }

        }
        else if (isExtendedNode(nodeObject))
        {
            ExtendedNode eBN = (ExtendedNode) nodeObject;
            String nodeID = getNodeID(eBN);
            if (nodeID.equals(itemName))
            {
                hasItem = true;
            }
        }

        if (!node.isLeaf())
        {
            int childrenCount = node.getChildCount();
            for (int i = 0; i < childrenCount; i++)
            {
                setHasItem((DefaultMutableTreeNode) node.getChildAt(i), itemName);
            }
        }
    }

    /**
     * Finds an item by short description, not by ID. The result is a new DefaultMutableTreeNode
     * wrapping the found user object, not the node in this tree, so it has no parent or children;
     * it is null when nothing matches.
     */
    public DefaultMutableTreeNode getNode(String nodeAttribute)
    {
        DefaultMutableTreeNode treeRootNode = getTreeRootNode();
        tempNode = null;
        setTempNode(treeRootNode, nodeAttribute);
        return tempNode;
    }

    public String getBnID(ExtendedBN extendedBN)
    {
        int bnId = extendedBN.getId();
        String uniqueBnID = bnId + "";
        return uniqueBnID;
    }

    /**
     * Builds the 'parentId:nodeId' key, so BN 3 and node 5 give '3:5'; the parent BN comes from
     * the model, so the node must still belong to one.
     */
    public String getNodeID(ExtendedNode extendedNode)
    {
        ExtendedBN parentBN = getParentBN(extendedNode);
        int parentId = parentBN.getId();
        int nodeId = extendedNode.getId();
        String nodeUniqueId = parentId + ":" + nodeId;
        return nodeUniqueId;
    }

    /**
     * Sets the node incase a node is being searched for. This is recursive
     * function to check through each node, in the tree.
     *
     * @param node - the node passed to check against searched item
     * @param nodeAttribute - the short name of the item searched for
     */
    private void setTempNode(DefaultMutableTreeNode node, String nodeAttribute)
    {

        Object nodeObject = node.getUserObject();
        if (isExtendedBN(nodeObject))
        {
            ExtendedBN eBN = (ExtendedBN) nodeObject;
            if (eBN.getName().getShortDescription().equals(nodeAttribute))
            {
                // The walk carries on after a match, so when several items share the name, the
                // last match in pre-order wins.
                tempNode = new DefaultMutableTreeNode(nodeObject);

            }

        }
        else if (isExtendedNode(nodeObject))
        {
            ExtendedNode eBN = (ExtendedNode) nodeObject;
            if (eBN.getName().getShortDescription().equals(nodeAttribute))
            {
                tempNode = new DefaultMutableTreeNode(nodeObject);
            }
        }

        if (!node.isLeaf())
        {
            int childrenCount = node.getChildCount();
            for (int i = 0; i < childrenCount; i++)
            {
                setTempNode((DefaultMutableTreeNode) node.getChildAt(i), nodeAttribute);
            }
        }

    }

    /**
     * Adds a BN to the model with a default name and description and returns it; if the model
     * throws, the error is logged and null is returned.
     */
    public ExtendedBN addRiskObject()
    {
        ExtendedBN newRiskObject = null;
        try
        {
            newRiskObject = model.addExtendedBN("New Risk Object", "New Risk Object Description");
            newRiskObject.getName().setShortDescription("New Risk Object");
        }
        catch (ExtendedBNException ex)
        {
            Logger.getLogger(RiskObjectJTreeController.class.getName()).log(Level.SEVERE, null, ex);
        }
        return newRiskObject;
    }

    public ExtendedNode addRiskNode(ExtendedBN parentBN)
    {
        ExtendedNode newNode = null;
        // Node creation is handed to ExtendedNodeUtils with the main frame and the parent BN.
        newNode = ExtendedNodeUtils.createNode(taxonomyEditorImpl.getMinervaMainFrame(),parentBN);

        nodeCounter++;
        return newNode;
    }

    private boolean isExtendedBN(Object nodeObject)
    {
        return (nodeObject instanceof ExtendedBN);
    }

    private boolean isExtendedNode(Object nodeObject)
    {
        return (nodeObject instanceof ExtendedNode);
    }

    void setCellRenderer(RiskObjectTreeCellRenderer treeCellRenderer)
    {
        riskObjectJTree.setCellRenderer(treeCellRenderer);
    }

    public void setTaxonomyDocument(TaxonomyDocument taxonomyDocument)
    {
        this.taxonomyDocument = taxonomyDocument;
    }

    /**
     * Turns an ID string back into a display name: '3' gives the short description of BN 3, and
     * '3:5' gives that of node 5 inside it. A missing BN or node is logged and yields an empty
     * string.
     */
    public String getRiskName(String value)
    {
        try
        {
            String[] idComponents = value.split(":");
            // getExtendedBNs takes an array of ids, so the single id is wrapped and the first
            // result is used.
            int[] exbnID =
            {
                Integer.parseInt(idComponents[0])
            };
            List<ExtendedBN> extendedBNs = model.getExtendedBNs(exbnID);
            ExtendedBN exbn = extendedBNs.get(0);


            if (idComponents.length > 1)
            {//take the risk node name
                try
                {
                    ExtendedNode node = exbn.getExtendedNode(Integer.parseInt(idComponents[1]));
                    return node.getName().getShortDescription();
                }
                catch (ExtendedNodeNotFoundException ex)
                {
                    Logger.getLogger(RiskObjectJTreeController.class.getName()).log(Level.SEVERE, null, ex);
                    return "";
                }
            }
            else if(idComponents.length == 1) {
                return exbn.getName().getShortDescription(); //take the risk object name
            }else{
                return ""; //shouldn't happen
            }
        }
        catch (ExtendedBNNotFoundException ex)
        {
            Logger.getLogger(RiskObjectJTreeController.class.getName()).log(Level.SEVERE, null, ex);
            return "";
        }

    }
}
