package uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.control;

import java.awt.Image;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.WindowConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.model.TaxonomyDocument;
import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.view.TreeSelectionDialogPanel;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * Controller for the modal dialog where the user picks a parent or sibling node for a child node
 * of the main taxonomy tree.
 */
public class TreeItemSelectionDialogController {
    
    private JTree tree;                 // The tree the user selects nodes from.
    private DefaultMutableTreeNode selectedParentTreeNode = null;   // Stores selected parent node.
    private DefaultMutableTreeNode selectedChildNode = null;
    private JFrame frame;
    private JDialog dlg;
    private JPanel contentPanel;    // The content panel, which represents the dialog's content. 
    private TaxonomyDocument xmlParser;
    private DefaultMutableTreeNode selectedSiblingNode; // Stores selected sibling node.
    
    /** Creates a new instance of TreeItemSelectionDialogController.
     * @param selectedChildNode the child node in the new tree that initiated the 
     * selection request. Corresponds to a node in the actual tree.
     * @param treeModel the tree model from the RiskTreeController model.
     * @param parentFrame The JFrame parent of the dialog.
     * @param xmlParser the controller for the XML document, allows the model to update the XML
     * document with changes made in the tree.
     */
    public TreeItemSelectionDialogController(DefaultMutableTreeNode selectedChildNode,
        DefaultTreeModel treeModel, JFrame parentFrame, TaxonomyDocument xmlParser){
        this.selectedChildNode = selectedChildNode;
        // The new JTree shares the given model, so structure changes made through it show in the
        // main tree as well.
        this.tree = new JTree(treeModel);           // A tree view of the RiskTreeController's tree model.
        this.xmlParser = xmlParser;
        // Only rows visible at call time are counted; each expansion adds rows, and the loop
        // condition rereads the count so newly shown rows also get expanded.
        expandTree(tree);                           // Expands all the nodes in the tree so the user can see them.
        this.frame = parentFrame;                   // Reference to the parent JFrame that opened the dialog.
        // Sets the icons on the parent frame as a side effect; the dialog itself gets none here.
        this.frame.setIconImages(Arrays.asList(new Image[]{MinervaMainFrame.ICON_16.getImage(),
            MinervaMainFrame.ICON_32.getImage(),
            MinervaMainFrame.ICON_64.getImage()}));
    }
    /**Causes the Tree Selection Dialog to appear.
     * 
     */ 
    public void run() {
        // Modal: setVisible below blocks the caller until a selection or dispose closes the
        // dialog, after which the getters can be read.
        dlg = new JDialog(frame, "Parent Selection", true);
        dlg.setContentPane(getContent());
        dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dlg.setSize(600,500);
        dlg.setLocationRelativeTo(frame);
        dlg.setAlwaysOnTop(true);
        dlg.setVisible(true);
    }
    /**Disposes of the dialog.
     * 
     */
    private void disposeDlg(){
        dlg.setVisible(false);
        dlg.removeAll();
        dlg.dispose();
        // Nulling dlg means a second dispose call, from disposeDialog after a selection, throws a
        // NullPointerException.
        dlg = null;
    }
    /**Creates and returns an instance of the TreeSelectionDialogPanel.
     * 
     * @return the TreeSelectionDialogPanel.
     */
    private  JPanel getContent() {
        contentPanel = new TreeSelectionDialogPanel(this);
        return contentPanel;
    }

    /**Called by the view to set the tree node that should appear as the
     * parent in the main tree that corresponds to the selected child node
     * @param selectedParentObject the object that appears in the JTree that has been selected.
     */
    public void setSelectedParentTreeNode(Object selectedParentObject) {
        // Cast assumes the selection came from this tree; on cancel the field stays null, which
        // callers read as no choice.
        this.selectedParentTreeNode = (DefaultMutableTreeNode)selectedParentObject;
        disposeDlg();
    }

    /**Called by the view to set the tree node that should appear as the
     * sibling in the main tree that corresponds to the selected child node.
     * @param lastSelectedPathComponent the object that appears in the JTree that has been selected.
     */
    public void setSelectedSiblingTreeNode(Object lastSelectedPathComponent) {
        // Choosing a sibling leaves the parent field unset, so callers tell the two outcomes apart
        // by which getter is non-null.
        this.selectedSiblingNode = (DefaultMutableTreeNode)lastSelectedPathComponent;
        disposeDlg();
    }

    /**Gets a reference to the JTree in the view.
     *
     * @return a reference to the JTree in the view.
     */
    public JTree getSelectionTree(){
        return tree;
    }

    /**Method returning the selected parent tree node so that the tree
     * in the RiskTreeController can set the child node's parent to the
     * selected parent.
     * @return the selected parent tree node.
     */
    public DefaultMutableTreeNode getSelectedParentTreeNode() {
        return selectedParentTreeNode;
    }

    /**Method returning the selected sibling tree node so that the tree
     * in the RiskTreeController can set the other sibling nodes to have
     * the same parent as the selected parent.
     * @return the selected sibling tree node.
     */
    public DefaultMutableTreeNode getSelectedSiblingNode() {
        return selectedSiblingNode;
    }

    /**Method returning the selected child tree node so that the tree
     * in the RiskTreeController can set its label appropriately.
     * @return the selected child tree node.
     */
    public DefaultMutableTreeNode getSelectedChildTreeNode() {
        return selectedChildNode;
    }

    /**Disposes of this dialog.
     *
     */
    public void disposeDialog() {
        disposeDlg();
    }
    /**Expands each row of the JTree.
     * @param tree the tree to expand
     */
    private void expandTree(JTree tree) {
        for (int i = 0; i < tree.getRowCount(); i++) {
          tree.expandRow(i);
        }
    }
    /**Gets a reference to TaxonomyDocument for adding/
     * editing new nodes in the data.
     *
     * @return the reference to the XMLParser.
     */
    public TaxonomyDocument getXMLParser() {
        return xmlParser;
    }
}
