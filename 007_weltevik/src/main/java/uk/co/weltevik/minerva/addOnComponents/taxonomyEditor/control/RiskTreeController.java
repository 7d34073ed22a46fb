/*
 * Joins the risk object tree and the risk category tree, both taken from the TaxonomyEditorImpl,
 * under one RiskObjectTreeCellRenderer built on the shared TaxonomyDocument. It copies the
 * selected risk object item into the category tree. It also handles renaming by prompting the user
 * and handing the new name to RiskObjectJTreeController. The editor must already hold both tree
 * controllers and its document when this is constructed.
 */
package uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.control;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.model.TaxonomyDocument;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;

/**
 * Links the risk object tree with the risk category tree
 */
public class RiskTreeController
{

    private JTree riskCategoryTree;
    private JTree riskObjectTree;
    private TaxonomyDocument xmlParser;
    private final RiskObjectTreeCellRenderer treeCellRenderer;
    private String currentlySelectedTree;
    private TaxonomyEditorImpl taxonomyEditorImpl;
    private RiskObjectJTreeController riskObjectJTreecontroller;
    private final RiskCategoryJTreeController riskCategoryJTreeController;

    public RiskTreeController(TaxonomyEditorImpl taxonomyEditorImpl)
    {
        this.taxonomyEditorImpl = taxonomyEditorImpl;
        xmlParser = taxonomyEditorImpl.getXMLParser();
        riskObjectJTreecontroller = taxonomyEditorImpl.getRiskObjectTreeController();
        riskCategoryJTreeController = taxonomyEditorImpl.getRiskCategoryJTreeController();
        riskCategoryTree = riskCategoryJTreeController.getJTree();
        riskObjectTree = riskObjectJTreecontroller.getRiskObjectJTree();
        // One renderer instance serves both trees, so both show used-item icons from the same
        // document.
        treeCellRenderer = new RiskObjectTreeCellRenderer(xmlParser);
        riskCategoryJTreeController.setCellRenderer(treeCellRenderer);
        riskObjectJTreecontroller.setCellRenderer(treeCellRenderer);
    }

    public void assignItemToTaxonomyTree()
    {
        DefaultMutableTreeNode sourceNode = (DefaultMutableTreeNode) riskObjectTree.getLastSelectedPathComponent();
        if (sourceNode == null)
        {
            return;
        }
        // For a non-leaf a copy is assigned, so the category tree gets none of the BN's child
        // nodes and the original keeps its place in this tree.
        if (!sourceNode.isLeaf())
        {
            // assign a copy of the item without its children
            sourceNode = new DefaultMutableTreeNode(sourceNode.getUserObject());
        }
        // The root holds the model name as a String and cannot be assigned.
        if (sourceNode.getUserObject() instanceof String)
        {
            return;
        }
        riskCategoryJTreeController.assignItemToTree(sourceNode);
        // Repainted so the renderer can show the newly used item's icon.
        riskObjectTree.repaint();
    }

    public void editRiskObject()
    {
        renameItem();
    }

    /**
     * Prompts for a new name for the selected item; Cancel gives null and renames nothing.
     * RiskObjectJTreeController.renameItem reads this tree's selection itself, so it acts on the
     * same item found here.
     */
    private void renameItem()
    {
        TreePath treePath = riskObjectTree.getSelectionPath();
        if (treePath == null)
        {
            return;
        }
        JTree tree = riskObjectTree;
        DefaultMutableTreeNode sourceNode = (DefaultMutableTreeNode) treePath.getLastPathComponent();
        Object sourceObject = sourceNode.getUserObject();
        String oldValue = sourceObject.toString();
        String message = "Please enter a new value for " + oldValue;
        String newValue = JOptionPane.showInputDialog(message);
        // A selected root String is never renamed, but nodeChanged still runs for it.
        if (newValue != null && (isExtendedNode(sourceObject) || isExtendedBN(sourceObject)))
        {
            riskObjectJTreecontroller.renameItem(newValue);
        }
        ((DefaultTreeModel) tree.getModel()).nodeChanged(sourceNode);
    }

    public TreeModel getRiskObjectNodeTreeModel()
    {
        return riskObjectTree.getModel();
    }

    public JTree getRiskObjectJTree()
    {
        return riskObjectTree;
    }

    public TreeModel getRiskCategoryTreeModel()
    {
        return riskCategoryTree.getModel();
    }

    public JTree getRiskCategoryJTree()
    {
        return riskCategoryTree;
    }

    public RiskCategoryJTreeController getRiskCategoryJTreeController()
    {
        return riskCategoryJTreeController;
    }

    String getCurrentlySelectedTree()
    {
        return currentlySelectedTree;
    }

    private boolean isExtendedBN(Object sourceObject)
    {
        return (sourceObject instanceof ExtendedBN);
    }

    private boolean isExtendedNode(Object sourceObject)
    {
        return (sourceObject instanceof ExtendedNode);
    }

    private boolean isString(Object sourceObject)
    {
        return (sourceObject instanceof String);
    }

    RiskObjectJTreeController getRiskObjectTreeModel()
    {
        return riskObjectJTreecontroller;
    }
}
