/*
 * Shows a tree of MDTypeTreeNode items in a Swing tree that allows one selected node at a time,
 * and lets the user add or remove child nodes through a popup menu. A mouse press or release finds
 * the node under the pointer, selects it, and tells the main frame to enable its add panel for
 * that node, or to disable the panel for the root. The popup appears only when the platform's
 * popup trigger fires and showPopupMenu is set. The add and remove menu items act on the node
 * remembered from the last mouse event and change the tree through the shared DefaultTreeModel,
 * keeping the main frame's panel in step.
 */
package uk.co.weltevik.minervaapps.xmlgenerator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class MetaDataTree extends JTree implements TreeSelectionListener,MouseListener,ActionListener
{
	MDTypeTreeNode _root;
	/**
	 * The node under the most recent press or release; both menu actions operate on it, so a mouse
	 * event must set it before a menu item fires.
	 */
	MDTypeTreeNode _last_selected_node;
   TreePath _last_selected_path;
   JPopupMenu _popup;
   JMenuItem _add,_remove;
   /**
    * Built over _root in initialize; all inserts and removals go through it so the view gets the
    * model events it needs to redraw.
    */
   DefaultTreeModel _dtm ;
   XmlGenMainFrame _main_frame;
   /**
    * Suffix for each new child's default name; the post-increment means the first added node ends
    * in 0, the next in 1, counting across all parents and never reset.
    */
   int _temp_created_count = 0;
   /**
    * The popup trigger on both mouse press and mouse release checks this flag before showing the
    * menu.
    */
   boolean showPopupMenu;
	
	public MetaDataTree(MDTypeTreeNode root,
							  XmlGenMainFrame xgmf)
	{
   	// _root must be assigned before initialize runs, because initialize builds the model from it.
   	_root=root;
    	_main_frame = xgmf;
		initialize();	
	this.setMinimumSize(new Dimension(250,250));
	}
	
	public MetaDataTree(XmlGenMainFrame xgmf)
	{
   	_root=new MDTypeTreeNode("Stubsssssssssssssssssssssssssssss",null); 
    	_main_frame = xgmf;
		initialize();
	}
	
	/**
	 * Builds the model over the current _root and registers this object as the listener for
	 * selection, mouse and both menu items; a second call would add these listeners again, so each
	 * event would be handled twice.
	 */
	public void initialize()
	{
   	showPopupMenu = true;
      _dtm  = new DefaultTreeModel(_root);
      this.setModel(_dtm);
      this.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      this.setRootVisible(true);
      _popup = new JPopupMenu();    
      _add = new JMenuItem("Add Child Meta Data Type");
      _remove = new JMenuItem("Remove Meta Data Type");
      _popup.add(_add);
      _popup.add(_remove);
    	_remove.addActionListener(this);
      _add.addActionListener(this);
      this.addTreeSelectionListener(this);
      this.addMouseListener(this);
      this.setCellRenderer(new MyRenderer());
	}
	
   /**
    * Only gates showing the popup; selecting a node and updating the main frame panel still happen
    * when it is off.
    */
   public void showPopup(boolean tf){
   	showPopupMenu = tf; }
	public MDTypeTreeNode getRoot() {
   	return _root; }
	public MDTypeTreeNode getLastSelectedNode() {
   	return _last_selected_node; }
	public DefaultTreeModel getTreeModel(){
   	return _dtm; }
          	
	public void valueChanged(TreeSelectionEvent event){
    	}

	public void mouseClicked(MouseEvent event){
   }
	public void mouseEntered(MouseEvent event){
   }
	public void mouseExited(MouseEvent event){
   }
   
   public void mousePressed(MouseEvent e) {
       // Over empty space getPathForLocation returns null, so the getLastPathComponent call below
       // throws, the empty catch absorbs it, and the selection, remembered node and panel stay as
       // they were while this field becomes null.
       _last_selected_path = this.getPathForLocation(e.getX(), e.getY());

       // Platforms differ on whether press or release is the popup trigger, so both handlers test
       // isPopupTrigger; with the flag off, a trigger press falls to the else branch and only
       // selects.
       if (e.isPopupTrigger() && showPopupMenu) {
   		 try	{
   			 _last_selected_node = (MDTypeTreeNode) _last_selected_path.getLastPathComponent();
		    	    
   			 // Identity check against the current _root, so after setRoot the new root is the one
   			 // that cannot be removed and disables the add panel.
   			 if (_last_selected_node == _root) {
   				 _remove.setEnabled(false);
   				 _main_frame.disableMetaDataAddPanel();
   			 }
   			 else {
   				 _remove.setEnabled(true);
   				 _main_frame.enableMetaDataAddPanel(_last_selected_node);
   			 }
   			 this.setSelectionPath(_last_selected_path);
   			 // Shows the menu at the click point in the coordinates of the component that fired
   			 // the event.
   			 _popup.show((Component) e.getSource(), e.getX(), e.getY());

   		 }
          catch (Exception E){}
       }
       else {
   		 try	{
   			 _last_selected_node = (MDTypeTreeNode) _last_selected_path.getLastPathComponent();
		    	    
   			 if (_last_selected_node == _root) {
   				 _remove.setEnabled(false);
   				 _main_frame.disableMetaDataAddPanel();
   			 }
   			 else {
   				 _remove.setEnabled(true);
   				 _main_frame.enableMetaDataAddPanel(_last_selected_node);
   			 }
   			 this.setSelectionPath(_last_selected_path);
   		 }
          catch (Exception E){}
       }
   }
   
   public void mouseReleased(MouseEvent e) {
       _last_selected_path = this.getPathForLocation(e.getX(), e.getY());
    	    
       // Unlike the press handler, a trigger release with the flag off does nothing at all,
       // leaving the selection unchanged.
       if (e.isPopupTrigger()) {
   		if (showPopupMenu) {
   			try    {
   				 _last_selected_node = (MDTypeTreeNode) _last_selected_path.getLastPathComponent();
   				    
   				 if (_last_selected_node == _root) {
   					 _remove.setEnabled(false);
   					 _main_frame.disableMetaDataAddPanel();
   				 }
   				 else {
   					 _remove.setEnabled(true);
   					 _main_frame.enableMetaDataAddPanel(_last_selected_node);
   				 }
   				 this.setSelectionPath(_last_selected_path);
   				 _popup.show((Component) e.getSource(), e.getX(), e.getY());
       
   			 }
   	   		catch (Exception E){}
   		}        	
       }
       else {
   		 try	{
   			 _last_selected_node = (MDTypeTreeNode) _last_selected_path.getLastPathComponent();
		    	    
   			 if (_last_selected_node == _root) {
   				 _remove.setEnabled(false);
   				 _main_frame.disableMetaDataAddPanel();
   			 }
   			 else {
   				 _remove.setEnabled(true);
   				 _main_frame.enableMetaDataAddPanel(_last_selected_node);
   			 }
   			 this.setSelectionPath(_last_selected_path);
   		 }
          catch (Exception E){}
       }
   }
   
   /*********************** ActionListener Methods ************************/
   public void actionPerformed(ActionEvent event){
   	if (event.getSource() == _add) {
           MDTypeTreeNode mdtn = new MDTypeTreeNode( "Meta Data Type here " + this._temp_created_count++,"");
          // Appends the new node after the existing children of the remembered node;
          // insertNodeInto fires the model event that redraws that branch.
          _dtm.insertNodeInto(mdtn,_last_selected_node,_last_selected_node.getChildCount());
          // Selects the new node by its full path from the root and remembers it, so a further Add
          // nests the next node beneath it.
          this.setSelectionPath(new TreePath(((DefaultTreeModel)this.getModel()).getPathToRoot(mdtn)));
          _last_selected_node = mdtn;
          _main_frame.enableMetaDataAddPanel(mdtn);
      } 
      else if (event.getSource() == _remove) {
          // The remove item is disabled while the root is remembered, so this receives a node that
          // has a parent; its whole subtree goes with it.
          _dtm.removeNodeFromParent(_last_selected_node);
      	_main_frame.disableMetaDataAddPanel();
      }
   }
   
   public void setRootString(){
   }
   
   /**
    * Draws each cell exactly as DefaultTreeCellRenderer does, returning itself as the renderer
    * component after the superclass has set it up.
    */
   class MyRenderer extends DefaultTreeCellRenderer
	{	
   	public MyRenderer() { }

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) { 
    		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
 		   return this;
		}

	}

   /**
    * Replaces the root both in the field used for the root checks and in the model, which
    * refreshes the whole view.
    */
   public void setRoot(MDTypeTreeNode rootnode){
   	_root = rootnode;
      _dtm.setRoot(_root);
   }
}
