/*
 * Builds a Swing tree that mirrors the model's extended BNs as children of a root labelled with
 * the model's short description, with each BN's extended nodes as leaf children beneath it. The
 * public actions (move, remove, insert, rename) start from the tree's current selection. They
 * update the model, the main frame and the taxonomy document, then change the tree through the
 * DefaultTreeModel so the JTree is told of each insertion and removal. The lookups walk the tree
 * recursively and leave their result in the hasItem and tempNode fields, which are reset before
 * each walk. setTaxonomyDocument must be called before any move, removal or rename, because those
 * methods use taxonomyDocument, which starts out null.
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

/**
 * Controls operations with the JTree component
 * relating to the Risk Object Tree
 * 
 */
public class RiskObjectJTreeController 
{
   
    /**
     * Instance of Model
     */
    private Model model;
    
    /**
     * Root of the tree. initRiskObjectTreeModel assigns it before processNodes runs, because
     * processNodes adds every BN node to it.
     */
    private DefaultMutableTreeNode root;
    
     /**
     * Instance of JTree
     */
    private JTree riskObjectJTree;
    
    /**
     * The JTree's own model. Edits go through it rather than through the nodes directly so the
     * JTree receives change events.
     */
    private DefaultTreeModel treeModel;
    
    /**
     * Result slot for setHasItem's recursion. hasItem(String) clears it before each search.
     */
    private boolean hasItem = false;
    
    /**
     * Result slot for setTempNode's recursion. getNode clears it before each search.
     */
    private DefaultMutableTreeNode tempNode = null;
    
    /**
     * Incremented once for each node created through addRiskNode.
     */
    private int nodeCounter = 0;
 
    private TaxonomyEditorImpl taxonomyEditorImpl;
    
    /**
     * Stays null until setTaxonomyDocument is called.
     */
    private TaxonomyDocument taxonomyDocument;
    
    public RiskObjectJTreeController(Model model,  TaxonomyEditorImpl taxonomyEditorImpl)
    {
        this.model = model;
        
        this.taxonomyEditorImpl = taxonomyEditorImpl;
        
        // The whole tree is built here, so the model must already hold its extended BNs when the
        // controller is created.
        initRiskObjectTreeModel();
    }
    
    private void initRiskObjectTreeModel()
    {
        
        // The root's user object is a String, so isExtendedBN and isExtendedNode both reject it,
        // and removal, insertion and rename do nothing when the root is selected.
        root = new DefaultMutableTreeNode(model.getName().getShortDescription());
        
        processNodes();
       
        // JTree(TreeNode) wraps the root in a DefaultTreeModel, which is what makes the cast on
        // the next line hold.
        riskObjectJTree = new JTree(root);
        
        treeModel = (DefaultTreeModel)riskObjectJTree.getModel();

    }
    
    /**
     * Processes extended nodes
     */
    private void processNodes()
    {
        // Each id is looked up on its own. A BN that cannot be found is logged and skipped, and
        // the loop carries on with the remaining ids.
        ExtendedBNList BNList = model.getExtendedBNList();
        
        int[] bnIdList = BNList.getAllExtendedBNIds();
        
        for(int i = 0; i < bnIdList.length; i++)
        {
            try {
                ExtendedBN BN = BNList.getExtendedBN(bnIdList[i]);
                
                DefaultMutableTreeNode node = new DefaultMutableTreeNode(BN);
                
                root.add(node);
                
                if(!BN.getExtendedNodes().isEmpty()){
                    buildExtendedNodes(BN, node);
                }
                
            } catch (ExtendedBNNotFoundException ex) {
                Logger.getLogger(RiskObjectJTreeController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Adds one leaf per extended node of the BN, in the order of the BN's list. The raw List is
     * cast element by element, so any element that is not an ExtendedNode throws
     * ClassCastException.
     */
    private void buildExtendedNodes(ExtendedBN BN, DefaultMutableTreeNode node)
    {
        List children = BN.getExtendedNodes();
        
        for(int j = 0; j < children.size(); j++)
        {
            ExtendedNode extNode = (ExtendedNode) children.get(j);
            
            DefaultMutableTreeNode child = new DefaultMutableTreeNode(extNode);
            
            // Marks the node as a leaf. DefaultMutableTreeNode refuses to insert children under a
            // node that disallows them.
            child.setAllowsChildren(false);
            
            node.add(child);
        }
    }
    
    
    /**
     * Opens the selection dialog for the selected node. If a parent is chosen, the node goes first
     * under that parent. If only a sibling is chosen, the node goes under the sibling's parent at
     * the sibling's index. If neither is chosen, nothing changes.
     */
    public void moveRiskObject(){
        
       DefaultMutableTreeNode sourceNode = getSelectedNode();
       
       TreeItemSelectionDialogController  treeItemSelectionFrameController = new TreeItemSelectionDialogController(sourceNode, treeModel, taxonomyEditorImpl.getParentWindow(), taxonomyEditorImpl.getXMLParser());
       
       treeItemSelectionFrameController.run();
       
       //The parent node(if one is selected)
       DefaultMutableTreeNode parentNode = treeItemSelectionFrameController.getSelectedParentTreeNode();
       
       if(parentNode == null){
           
          //The sibling node (if one is selected)
          DefaultMutableTreeNode siblingNode = treeItemSelectionFrameController.getSelectedSiblingNode();
          
          if(siblingNode == null){
              return;
          }
          parentNode = (DefaultMutableTreeNode)siblingNode.getParent();
          
          
          // The index is taken before the source is removed. With children [S, A, B] and sibling B
          // at index 2, S is removed to give [A, B] and then inserted at 2, giving [A, B, S]. With
          // [A, B, S] and sibling A at index 0, the result is [S, A, B].
          moveToNewParentNode(parentNode,sourceNode,parentNode.getIndex(siblingNode));
          
          treeItemSelectionFrameController = null;
       } else {
           
           treeItemSelectionFrameController = null;
           
           moveToNewParentNode(parentNode,sourceNode,0);
       }     
    }
    
    /**
     * Does nothing when isValidNodeMove rejects the move. Otherwise it detaches the source,
     * reinserts it at the position, records the move in the taxonomy document and repaints.
     */
    private void moveToNewParentNode(DefaultMutableTreeNode parentNode,  DefaultMutableTreeNode sourceNode, int position){
       
        if(isValidNodeMove(sourceNode, parentNode)){

        treeModel.removeNodeFromParent(sourceNode);
        
        treeModel.insertNodeInto(sourceNode, parentNode, position);
        
        // The document receives only the source and the new parent, not the position.
        taxonomyDocument.moveRiskCategoryNode(sourceNode,parentNode);
         
        Environment.out().println(position);
       
        riskObjectJTree.repaint();
    }
    }
    
    /**
     * Rejects a move only when the source and the parent are the same node object, compared by
     * identity.
     */
    private boolean isValidNodeMove(DefaultMutableTreeNode sourceNode, DefaultMutableTreeNode parentNode){
        
        if(sourceNode == parentNode)
        {
            return false;
        }
       
        return true;
    }
    
    /**
     * Acts on the last selected node. Nothing happens when there is no selection or when the
     * selected node holds neither a BN nor an extended node.
     */
    public void removeRiskObjectNode(){
        
        DefaultMutableTreeNode sourceNode = (DefaultMutableTreeNode)riskObjectJTree.getLastSelectedPathComponent();
        
        if (sourceNode == null)
        {
            return;
        }
        
        Object sourceObject = sourceNode.getUserObject();

        if(isExtendedBN(sourceObject)){
          
            removeRiskObject(sourceNode);
            
        } else if(isExtendedNode(sourceObject)){
            
            removeRiskNode(sourceNode);
        }
    }
    
    /**
     * Refuses removal while the BN's short description is assigned in the taxonomy. Otherwise it
     * removes the BN from the model, then from the main frame, then from the tree.
     */
    private void removeRiskObject(DefaultMutableTreeNode removalNode){
         
        ExtendedBN removalBN = (ExtendedBN) removalNode.getUserObject();
        
        if(taxonomyDocument.isItemAssignedInTaxonomy(removalBN.getName().getShortDescription())){
            
            JOptionPane.showMessageDialog(null, "Please unassign "+removalBN.getName().getShortDescription()+
                                      " before attempting removal.");
        
        }else {
            
            try {
                // If this throws ModelException, the main-frame and tree removals are skipped, so
                // the tree still shows the BN.
                model.removeExtendedBNs(removalBN, false);
                
                ExtendedNodeUtils.removeExtendedBN(taxonomyEditorImpl.getMinervaMainFrame(),removalBN);
                
                treeModel.removeNodeFromParent(removalNode);
            } catch (ModelException ex) {
               Logger.getLogger(RiskObjectJTreeController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Mirrors removeRiskObject for a single extended node. Here the taxonomy check receives the
     * node object rather than a name string.
     */
    public void removeRiskNode(DefaultMutableTreeNode removalNode){
         
        ExtendedNode removalExtendedNode= (ExtendedNode)removalNode.getUserObject();
        
        if(taxonomyDocument.isItemAssignedInTaxonomy(removalExtendedNode)){  
            
            JOptionPane.showMessageDialog(null, "Please unassign "+removalExtendedNode.getName().getShortDescription()+
                                      " before attempting removal.");
        
        }else {
            
            // The owning BN comes from the model, not from the tree parent.
            ExtendedBN parentBN = model.getExtendedBNForNode(removalExtendedNode);
                
                try {
                    // An ExtendedBNException here is logged, and it skips both the canvas removal
                    // and the tree removal.
                    parentBN.removeExtendedNode(removalExtendedNode); 
                    
                    ExtendedNodeUtils.removeCanvasNode(taxonomyEditorImpl.getMinervaMainFrame(), removalExtendedNode);
                    
                    treeModel.removeNodeFromParent(removalNode);
                } catch (ExtendedBNException ex) {
                   Logger.getLogger(RiskObjectJTreeController.class.getName()).log(Level.SEVERE, null, ex);
                }
        }
    }

        /**
         * Creates a default risk object and places it first under the root.
         */
        public void insertRiskObject(){
        
        ExtendedBN newRiskObject = addRiskObject();
        
        DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(newRiskObject);
        
        // This local variable shadows the root field but refers to the same node, since the tree
        // model was built from that field.
        DefaultMutableTreeNode root =  (DefaultMutableTreeNode)treeModel.getRoot();
        
        treeModel.insertNodeInto(newNode, root, 0);
    }
    
    /**
     * Acts only when the selection holds a BN. The new extended node is inserted first under it.
     * Unlike nodes from buildExtendedNodes, it is not marked as disallowing children.
     */
    public void insertRiskNode(){
        
        DefaultMutableTreeNode sourceNode = getSelectedNode();
        
        if(sourceNode != null){
            
            Object sourceObject = sourceNode.getUserObject();
            
            if(isExtendedBN(sourceObject)){
                
               ExtendedNode node = addRiskNode((ExtendedBN)sourceObject);
                
               DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(node);
                
               treeModel.insertNodeInto(newNode, sourceNode, 0);
            }        
        }
    }
    
    /**
     * For a BN, renames its family tree node in the main frame's left pane and updates the
     * document under the BN id. For an extended node, applies a name with the new short
     * description through PluginExNodeProperties and updates the document under the "bn:node" id.
     * Both trees are then repainted.
     */
    protected void renameItem(String newName){
        
         DefaultMutableTreeNode sourceNode = getSelectedNode();

        if (sourceNode != null){

            Object sourceObject = sourceNode.getUserObject();
            
            if(isExtendedBN(sourceObject)){
                
                MetaDataTreeView leftPane = this.taxonomyEditorImpl.getMinervaMainFrame().getLeftPane();
                       
                FamilyTreeNode node = leftPane.selectNodeCorrespondingToExtendedBN((ExtendedBN)sourceObject);
        		
        		leftPane.renameFamilyTreeNode(node, newName);
        		
                taxonomyDocument.updateExtendedBnName(getBnID((ExtendedBN)sourceObject),newName);
                
            } else if(isExtendedNode(sourceObject)){
            
                ExtendedNode exNode = (ExtendedNode)sourceObject;
                ExtendedBN parentBN = model.getExtendedBNForNode(exNode);
                NameDescription nd = (NameDescription)exNode.getName().clone();
                nd.setShortDescription(newName);
                
                PluginExNodeProperties.applyNodeName(nd, exNode,parentBN, taxonomyEditorImpl.getParentWindow());
               
                taxonomyDocument.updateExtendedNodeName(getNodeID(exNode),newName);
            }
           
            taxonomyEditorImpl.repaintTrees();
        }
    }

    /**
     * Returns null when nothing is selected.
     */
    private DefaultMutableTreeNode getSelectedNode()
    {
        return (DefaultMutableTreeNode)riskObjectJTree.getLastSelectedPathComponent();
    }

    /**
     * Returns the same model object held in treeModel.
     */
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
     * Matches by id string, not by name. For example, "5" finds the BN with id 5, and "5:3" finds
     * node 3 of that BN.
     */
    public boolean hasItem(String itemName){
        hasItem = false;
        DefaultMutableTreeNode treeRootNode = getTreeRootNode();
        setHasItem(treeRootNode,itemName);
        return hasItem;
    }
    
    private DefaultMutableTreeNode getTreeRootNode(){
        return (DefaultMutableTreeNode)treeModel.getRoot();
    }
    
    /**
     * Visits every node in the tree with no early exit. Once hasItem is set true, it stays true
     * for the rest of the walk.
     */
    private void setHasItem(DefaultMutableTreeNode node, String itemName){
 
        Object nodeObject = node.getUserObject();
             
        if(isExtendedBN(nodeObject)){
            
            ExtendedBN eBN = (ExtendedBN)nodeObject;
            String testValue = getBnID(eBN); 
            
            if(testValue.equals(itemName)){
                hasItem = true;
            }
            
        }else if(isExtendedNode(nodeObject)){
            
            ExtendedNode eBN = (ExtendedNode)nodeObject;
            String nodeID =  getNodeID(eBN);
            
            if(nodeID.equals(itemName)){
                hasItem = true;
            }
        }
     
        if(!node.isLeaf()){

            int childrenCount = node.getChildCount();
 
            for (int i=0; i<childrenCount; i++) { 
                    setHasItem((DefaultMutableTreeNode)node.getChildAt(i),itemName);
            }
        }
    }
    
    /**
     * Matches by short description. Because later matches overwrite tempNode, the last match in
     * depth-first pre-order wins. The result is a new, detached node wrapping the matched user
     * object, not the node in the tree. Returns null when nothing matches.
     */
    public DefaultMutableTreeNode getNode(String nodeAttribute){
        
        DefaultMutableTreeNode treeRootNode = getTreeRootNode();
        this.tempNode = null;
        setTempNode(treeRootNode, nodeAttribute);
        
        return tempNode;
    }
    
    /**
     * Returns the BN id as a decimal string, for example 7 becomes "7".
     */
    public String getBnID( ExtendedBN extendedBN){
        int bnId = extendedBN.getId();
        return bnId+"";
    }
    
    /**
     * Builds "parentId:nodeId" from the BN that the model reports as owning the node. For example,
     * node 2 in BN 7 gives "7:2".
     */
    public String getNodeID(ExtendedNode extendedNode){
        ExtendedBN parentBN = getParentBN(extendedNode);
        int parentId = parentBN.getId();
        int nodeId = extendedNode.getId();
        return parentId+":"+nodeId;
    }
    
    /**
     * Same walk as setHasItem, but it compares short descriptions and stores a wrapping node
     * instead of a flag.
     */
    private void setTempNode(DefaultMutableTreeNode node, String nodeAttribute){
 
        Object nodeObject = node.getUserObject();
             
        if(isExtendedBN(nodeObject)){
            
            ExtendedBN eBN = (ExtendedBN)nodeObject;
            
            if(eBN.getName().getShortDescription().equals(nodeAttribute)){
                tempNode = new DefaultMutableTreeNode(nodeObject); 
            }
            
        }else if(isExtendedNode(nodeObject)){
            
            ExtendedNode eBN = (ExtendedNode)nodeObject;
            
            if(eBN.getName().getShortDescription().equals(nodeAttribute)){
                tempNode = new DefaultMutableTreeNode(nodeObject); 
            }
        }
     
        if(!node.isLeaf()){

            int childrenCount = node.getChildCount();
 
            for (int i=0; i<childrenCount; i++) { 
                    setTempNode((DefaultMutableTreeNode)node.getChildAt(i),nodeAttribute);
            }
        }
    }
    
    /**
     * Adds a BN with fixed default name and description, then gives it a conn ID that the model
     * generates from its short description. A ModelException is logged. If addExtendedBN itself
     * failed, null is returned. If only the conn ID step failed, the BN is returned without a conn
     * ID.
     */
    public ExtendedBN addRiskObject(){
     
        ExtendedBN newRiskObject = null;
        
        try {
            newRiskObject = model.addExtendedBN("New Risk Object", "New Risk Object Description");
            newRiskObject.setConnID(model.generateNewEbnConnId(newRiskObject.getName().getShortDescription()));        } catch (ModelException ex) {
            Logger.getLogger(RiskObjectJTreeController.class.getName()).log(Level.SEVERE, null, ex);
        } 

        return newRiskObject;
    }
    
    /**
     * Node creation is delegated to ExtendedNodeUtils using the main frame. The result is returned
     * as created.
     */
    public ExtendedNode addRiskNode(ExtendedBN parentBN){
      
        ExtendedNode newNode =  null;
        
                newNode = ExtendedNodeUtils.createNode(taxonomyEditorImpl.getMinervaMainFrame(), parentBN);
                
                this.nodeCounter++;
       
        return newNode;
    }

    private boolean isExtendedBN(Object nodeObject){
        return (nodeObject instanceof ExtendedBN);
    }
    
    private boolean isExtendedNode(Object nodeObject){
        return (nodeObject instanceof ExtendedNode);
    }

    /**
     * Package-private, so the renderer can only be installed from within this package.
     */
    void setCellRenderer(RiskObjectTreeCellRenderer treeCellRenderer) {
        riskObjectJTree.setCellRenderer(treeCellRenderer);
    }

    public void setTaxonomyDocument(TaxonomyDocument taxonomyDocument) {
        this.taxonomyDocument = taxonomyDocument;
    }

    /**
     * Reverses getBnID and getNodeID. "7" gives the short description of BN 7, and "7:2" gives
     * that of node 2 in BN 7. Any parts after the second are ignored. A missing BN or node is
     * logged and yields an empty string. Non-numeric parts throw NumberFormatException, which is
     * not caught here.
     */
    public String getRiskName(String value) {
        
        try{
            String[] idComponents = value.split(":");
            
            int[] exbnID = {Integer.parseInt(idComponents[0])};
            
            List<ExtendedBN> extendedBNs = List.of(model.getExtendedBN(exbnID[0]));
            
            ExtendedBN exbn = extendedBNs.get(0);
            
            if (idComponents.length > 1) {
                try {
                    ExtendedNode node = exbn.getExtendedNode(Integer.parseInt(idComponents[1]));
                    return node.getName().getShortDescription();
                } catch (ExtendedNodeNotFoundException ex) {
                    Logger.getLogger(RiskObjectJTreeController.class.getName()).log(Level.SEVERE, null, ex);
                    return "";
                }
            } else {
                if (idComponents.length == 1) {
                    return exbn.getName().getShortDescription();
                } else {
                    return "";
                }
            }
            
        } catch(ExtendedBNNotFoundException ex){
            Logger.getLogger(RiskObjectJTreeController.class.getName()).log(Level.SEVERE, null, ex);
            return "";
        }
    }
    
}
