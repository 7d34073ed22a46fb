/*
 * Shows a tree of MDTypeTreeNode values backed by a DefaultTreeModel, and lets the user add or
 * remove child nodes through a right-click menu. The mouse press and release handlers find the
 * node under the pointer, select it and keep it in _last_selected_node. They also tell the main
 * frame to enable its add panel for that node, or to disable the panel when the node is the root.
 * The menu actions then work on that kept node, so initialize must run before any mouse event, and
 * a node must be picked before Add or Remove is used.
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

public class MetaDataTree extends JTree implements TreeSelectionListener, MouseListener, ActionListener
{

  MDTypeTreeNode _root;
    
  /**
   * Node found by the latest press or release, or the node just added; both menu actions work on
   * it.
   */
  MDTypeTreeNode _last_selected_node;
  /**
   * Path under the pointer at the latest press or release; it is null when the pointer was over no
   * row.
   */
  TreePath _last_selected_path;

  JPopupMenu _popup; 
  
  JMenuItem _add;
  JMenuItem _remove;
  
  DefaultTreeModel _dtm;
  XmlGenMainFrame _main_frame;
  
  /**
   * Post-incremented into each new node's name, so the names one tree makes differ: the first Add
   * gives suffix 0, the next gives 1.
   */
  int _temp_created_count = 0;
  boolean showPopupMenu;

  public MetaDataTree(MDTypeTreeNode root, XmlGenMainFrame xgmf)
  {
    _root = root;
    _main_frame = xgmf;
    initialize();
    setMinimumSize(new Dimension(250, 250));
  }
  

  public MetaDataTree(XmlGenMainFrame xgmf)
  {
    // Placeholder root; setRoot can replace it later and keep the model in step.
    _root = new MDTypeTreeNode("Stubsssssssssssssssssssssssssssss", null);
    _main_frame = xgmf;
    initialize();
  }

  public void initialize()
  {
    showPopupMenu = true;
   
     _dtm = new DefaultTreeModel(_root);
    setModel(_dtm);
    
    // Single selection keeps exactly one node as the target of the menu actions.
    getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    setRootVisible(true);
    
    
    
    _popup = new JPopupMenu();
    
    
    _add = new JMenuItem("Add Child Meta Data Type");
    _remove = new JMenuItem("Remove Meta Data Type");
    
    _popup.add(_add);
    _popup.add(_remove);

    // One listener serves both items, and actionPerformed tells them apart by event source.
    _remove.addActionListener(this);
    _add.addActionListener(this);
    addTreeSelectionListener(this);
    addMouseListener(this);

    setCellRenderer(new MyRenderer());
}

  public void showPopup(boolean tf)
  {
      showPopupMenu = tf;
  }
  
    public MDTypeTreeNode getRoot()
    {
        return _root;
    }
  public MDTypeTreeNode getLastSelectedNode()
  {
      return _last_selected_node;
  }
  
  
  



  public DefaultTreeModel getTreeModel() {
	return _dtm;
}


public void valueChanged(TreeSelectionEvent event)
  {

  }

  public void mouseClicked(MouseEvent event)
  {

  }
  
  public void mouseEntered(MouseEvent event)
  {

  }

  public void mouseExited(MouseEvent event)
  {

  }

  public void mousePressed(MouseEvent e)
  {
    // Off any row this is null, so getLastPathComponent throws and the catch below swallows it;
    // the kept node and the panel state stay as they were.
    _last_selected_path = getPathForLocation(e.getX(), e.getY());

    if (e.isPopupTrigger())
    {
      try
      {

        _last_selected_node = (MDTypeTreeNode)_last_selected_path.getLastPathComponent();

        // The root has no parent, so Remove is disabled for it, because
        // DefaultTreeModel.removeNodeFromParent rejects a node with no parent.
        if (_last_selected_node == _root)
      {
      _remove.setEnabled(false);
      _main_frame.disableMetaDataAddPanel();
      }
        else 
        {
          _remove.setEnabled(true);
          _main_frame.enableMetaDataAddPanel(_last_selected_node);
        }
        setSelectionPath(_last_selected_path);
        // On platforms that report the popup trigger on press, the menu shows here when
        // showPopupMenu is set.
        if (showPopupMenu)
        {
          _popup.show((Component)e.getSource(), e.getX(), e.getY());
        }

      }
      catch (Exception e1)
      {}
    }
    else
    {
      // A plain press selects the node and updates the main frame's panel the same way, but shows
      // no menu.
      try
      {
        _last_selected_node = (MDTypeTreeNode)_last_selected_path.getLastPathComponent();
        
        if (_last_selected_node == _root)
      {
      _remove.setEnabled(false);
      _main_frame.disableMetaDataAddPanel();
      }
        else 
        {
          _remove.setEnabled(true);
          _main_frame.enableMetaDataAddPanel(_last_selected_node);
        }
        setSelectionPath(_last_selected_path);
      }
      catch (Exception e1)
      {}
    }
    
  }

  public void mouseReleased(MouseEvent e)
  {
    _last_selected_path = getPathForLocation(e.getX(), e.getY());

    if (e.isPopupTrigger())
    {
        // When showPopupMenu is false, a release trigger does nothing at all, not even a
        // selection update.
        if (showPopupMenu)
        {
      try
      {
        
        _last_selected_node = (MDTypeTreeNode)_last_selected_path.getLastPathComponent();
        if (_last_selected_node == _root)
      {
      _remove.setEnabled(false);
      _main_frame.disableMetaDataAddPanel();
      }
        else 
        {
          _remove.setEnabled(true);
          _main_frame.enableMetaDataAddPanel(_last_selected_node);
        }
          setSelectionPath(_last_selected_path);
        _popup.show((Component)e.getSource(), e.getX(), e.getY());

      }
      catch (Exception e1)
      {}
    }
    }
    else
    {
      // A plain release repeats the press handling, so selection and panel state match the row
      // under the release point.
      try
      {
        _last_selected_node = (MDTypeTreeNode)_last_selected_path.getLastPathComponent();
      if (_last_selected_node == _root)
      {
      _remove.setEnabled(false);
      _main_frame.disableMetaDataAddPanel();
      }
      else 
      {
        _remove.setEnabled(true);
        _main_frame.enableMetaDataAddPanel(_last_selected_node);
      }
      setSelectionPath(_last_selected_path);
      }
      catch (Exception e1)
      {}
    }
  }

  public void actionPerformed(ActionEvent event)
  {
    if (event .getSource() == _add)
    {
      MDTypeTreeNode mdtn = new MDTypeTreeNode("Meta Data Type here " + _temp_created_count++, "");

      // Appends the node as the last child of the kept node; insertNodeInto fires the model event
      // that makes the tree redraw.
      _dtm.insertNodeInto(mdtn, _last_selected_node, _last_selected_node.getChildCount());
      // Selection moves to the new node and it becomes the kept node, so a second Add with no
      // click in between nests under it.
      setSelectionPath(new TreePath(((DefaultTreeModel)getModel()).getPathToRoot(mdtn)));
      _last_selected_node = mdtn;
        _main_frame.enableMetaDataAddPanel(mdtn);
    }
    else if (event .getSource() == _remove)
    {
      // Removes the kept node and its whole subtree from the model, then disables the add panel.
      _dtm.removeNodeFromParent(_last_selected_node);
      _main_frame.disableMetaDataAddPanel();
    }
  }

  public void setRootString() 
  {}



  // This renderer displays the node's icon alongside the label
  class MyRenderer extends DefaultTreeCellRenderer 
  {
    public MyRenderer()
    {
      super();
    }
    

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        // The default renderer sets the text, icon and selection colours for this cell, and this
        // same component is returned to paint it.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        return this;
    }
   
  
    
  }

    public void setRoot(MDTypeTreeNode rootnode) {
    
        // Updates both the field and the model, so getRoot and the displayed tree agree.
        _root = rootnode;
        _dtm.setRoot(_root);
    }

 
  
}
