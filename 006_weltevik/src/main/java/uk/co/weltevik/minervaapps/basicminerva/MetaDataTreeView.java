package uk.co.weltevik.minervaapps.basicminerva;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import uk.co.weltevik.minerva.guicomponents.tree.FamilyTreeNode;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.metadata.MetaData;
import uk.co.weltevik.minerva.model.metadata.MetaDataItem;
import uk.co.weltevik.minerva.model.questionnaire.QuestionnaireNotFoundException;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.model.FamilyMember;
import uk.co.weltevik.minerva.util.model.NamedFamilyMember;

/**
 * The left pane of the main frame: a tree of the model's meta data items, each showing its
 * networks first and then its child items. Selecting a node shows that item or network in the
 * right pane. The pane can be retracted to a narrow strip and expanded again. The editable and
 * allowSchemaInstantiate settings are taken for the caller; the tree itself only shows and selects.
 */
public class MetaDataTreeView extends GUIComponent {

  /** Height of the title bar and size of its buttons. */
  private static final int BAR = 20;

  private final MinervaMainFrame mmf;
  private MetaData metaData;
  /**
   * Starts with no root. buildTree sets it.
   */
  private final DefaultTreeModel treeModel = new DefaultTreeModel(null);
  private final JTree tree = new JTree(treeModel);
  private final JScrollPane treeScroll = new JScrollPane(tree);
  private final JLabel titleLabel = new JLabel("Risk Explorer");
  private final JButton retractButton = new JButton("\u00ab");
  private final JButton expandButton = new JButton("\u00bb");
  private boolean expanded = true;

  /**
   * Kept in a field so that it can be detached during rebuilds and on destroy.
   */
  private final TreeSelectionListener selectionListener = new TreeSelectionListener() {
    public void valueChanged(TreeSelectionEvent e) {
      showSelection();
    }
  };

  public MetaDataTreeView(MinervaMainFrame mmf, MetaData md, boolean editable, boolean allowSchemaInstantiate) {
    this.mmf = mmf;
    this.metaData = md;
    // Single selection, so getSelectionPath names the one member shown in the right pane.
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    tree.addTreeSelectionListener(selectionListener);
    retractButton.setToolTipText("Hide the risk explorer");
    expandButton.setToolTipText("Show the risk explorer");
    // No margins, so the arrow fits in a BAR by BAR button.
    retractButton.setMargin(new Insets(0, 0, 0, 0));
    expandButton.setMargin(new Insets(0, 0, 0, 0));
    retractButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setExpanded(false);
      }
    });
    expandButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setExpanded(true);
      }
    });
    add(titleLabel);
    add(retractButton);
    add(expandButton);
    add(treeScroll);
    buildTree();
    // The listener is already attached, so this selection reaches showSelection. That returns at
    // once while the main frame has no right pane.
    selectFirstChildOfRoot();
  }

  /**
   * Rebuilds the nodes from the meta data, with every branch open. Without meta data items the
   * model's networks stand under an unnamed root.
   */
  private void buildTree() {
    MetaDataItem root = metaData == null ? null : metaData.getRootMetaDataItem();
    // The unnamed root holds a null member, so getFamilyMember gives null for it.
    FamilyTreeNode rootNode = root == null ? new FamilyTreeNode(null) : createNode(root);
    if (root == null && mmf.getCurrentModel() != null) {
      List ebns = mmf.getCurrentModel().getExtendedBNList().getExtendedBNs();
      for (int i = 0; i < ebns.size(); i++) {
        rootNode.add(new FamilyTreeNode((ExtendedBN) ebns.get(i)));
      }
    }
    treeModel.setRoot(rootNode);
    // getRowCount grows as rows open, so this loop also opens rows revealed by earlier expansions
    // and leaves every branch open.
    for (int row = 0; row < tree.getRowCount(); row++) {
      tree.expandRow(row);
    }
  }

  private FamilyTreeNode createNode(MetaDataItem mdi) {
    FamilyTreeNode node = new FamilyTreeNode(mdi);
    // Networks are added before child items, so they come first under each item.
    List ebns = mdi.getConnExtendedBNList().getExtendedBNs();
    for (int i = 0; i < ebns.size(); i++) {
      node.add(new FamilyTreeNode((ExtendedBN) ebns.get(i)));
    }
    for (int i = 0; i < mdi.getChildren().size(); i++) {
      node.add(createNode((MetaDataItem) mdi.getChildren().get(i)));
    }
    return node;
  }

  /** Shows the selected item or network in the right pane. */
  private void showSelection() {
    FamilyMember member = getSelectedFamilyMember();
    // Nothing is shown without a selection, or before the right pane exists.
    if (member == null || mmf.getRightPane() == null) {
      return;
    }
    try {
      mmf.getRightPane().reconfigurePane(mmf.getCurrentModel(), member, false);
    } catch (QuestionnaireNotFoundException e) {
      // A missing questionnaire is only printed to the error stream.
      e.printStackTrace(Environment.err());
    }
  }

  /** The meta data the tree shows. */
  public MetaData getMetaData() {
    return metaData;
  }

  public DefaultTreeModel getFamilyTreeModel() {
    return treeModel;
  }

  /** The item or network of the selected node, or null when nothing is selected. */
  public FamilyMember getSelectedFamilyMember() {
    TreePath path = tree.getSelectionPath();
    // Every node in this tree is a FamilyTreeNode, so the cast holds for any selected path.
    return path == null ? null : ((FamilyTreeNode) path.getLastPathComponent()).getFamilyMember();
  }

  private void select(FamilyTreeNode node) {
    TreePath path = new TreePath(node.getPath());
    tree.setSelectionPath(path);
    tree.scrollPathToVisible(path);
  }

  public void selectRoot() {
    select((FamilyTreeNode) treeModel.getRoot());
  }

  /** Selects the first node under the root, normally the first network, or else the root. */
  public void selectFirstChildOfRoot() {
    FamilyTreeNode root = (FamilyTreeNode) treeModel.getRoot();
    // A root without children selects itself.
    select(root.getChildCount() > 0 ? (FamilyTreeNode) root.getChildAt(0) : root);
  }

  /**
   * Selects the node of the member of the given class name and id, as saved with the pane
   * settings, or the root if there is none.
   */
  public void selectNodeCorrespondingToObject(String className, int id) {
    Enumeration nodes = ((FamilyTreeNode) treeModel.getRoot()).breadthFirstEnumeration();
    while (nodes.hasMoreElements()) {
      FamilyTreeNode node = (FamilyTreeNode) nodes.nextElement();
      FamilyMember member = node.getFamilyMember();
      // Matches the exact runtime class name and id, so a subclass does not match its superclass's
      // name. The unnamed root is skipped.
      if (member != null && member.getClass().getName().equals(className) && member.getId() == id) {
        select(node);
        return;
      }
    }
    // Falls back to the root when no member matches.
    selectRoot();
  }

  /** Selects the node of the network and returns it, or returns null if it is not in the tree. */
  public FamilyTreeNode selectNodeCorrespondingToExtendedBN(ExtendedBN ebn) {
    Enumeration nodes = ((FamilyTreeNode) treeModel.getRoot()).breadthFirstEnumeration();
    while (nodes.hasMoreElements()) {
      FamilyTreeNode node = (FamilyTreeNode) nodes.nextElement();
      // Compared by identity, not equals.
      if (node.getFamilyMember() == ebn) {
        select(node);
        return node;
      }
    }
    return null;
  }

  /**
   * Rebuilds the tree from the current model's meta data, so that added, removed or renamed
   * items and networks show. The selection is kept when its member is still there.
   */
  public void validateMdiAgainstFamilyTreeNode() {
    if (mmf.getCurrentModel() != null) {
      metaData = mmf.getCurrentModel().getMetaData();
    }
    // Taken before the rebuild, because the rebuild replaces every node of the old path.
    FamilyMember selected = getSelectedFamilyMember();
    // The listener is detached while the root is replaced, so no intermediate selection reaches
    // the right pane. It is attached again before select, so the final selection is shown.
    tree.removeTreeSelectionListener(selectionListener);
    buildTree();
    tree.addTreeSelectionListener(selectionListener);
    Enumeration nodes = ((FamilyTreeNode) treeModel.getRoot()).breadthFirstEnumeration();
    // With nothing selected before, the loop is skipped and the root is selected.
    while (selected != null && nodes.hasMoreElements()) {
      FamilyTreeNode node = (FamilyTreeNode) nodes.nextElement();
      // The member is compared by identity, so the selection is kept only if the same object is
      // still in the model.
      if (node.getFamilyMember() == selected) {
        select(node);
        return;
      }
    }
    selectRoot();
  }

  /** Gives the node's item or network a new short name. */
  public void renameFamilyTreeNode(FamilyTreeNode node, String newName) {
    ((NamedFamilyMember) node.getFamilyMember()).getName().setShortDescription(newName);
    // Makes the tree redraw the node with its new name.
    treeModel.nodeChanged(node);
  }

  /**
   * Adds mdi, named name, as a child item of the parent node's item and returns its new node.
   * With addToMetaData the item also joins the meta data and its parent item's children.
   */
  public FamilyTreeNode addMetaDataItem(FamilyTreeNode parentNode, MetaDataItem mdi, boolean addToMetaData, String name) {
    // The name is set whether or not the item joins the meta data.
    mdi.getName().setShortDescription(name);
    if (addToMetaData) {
      // With addToMetaData, the parent node must hold a MetaDataItem.
      MetaDataItem parent = (MetaDataItem) parentNode.getFamilyMember();
      mdi.setParentId(parent.getId());
      metaData.addMetaDataItem(mdi);
      parent.getChildren().add(mdi);
    }
    FamilyTreeNode node = new FamilyTreeNode(mdi);
    // Goes last among the parent's children, after its networks. insertNodeInto notifies the tree.
    treeModel.insertNodeInto(node, parentNode, parentNode.getChildCount());
    // Opens the parent so the new node can be seen.
    tree.expandPath(new TreePath(parentNode.getPath()));
    return node;
  }

  public boolean isExpanded() {
    return expanded;
  }

  /** Shows the whole pane, or retracts it to a strip holding the expand button. */
  public void setExpanded(boolean expanded) {
    this.expanded = expanded;
    // Retracted, the pane asks for BAR pixels, room for the expand button only.
    setIdealwidth(expanded ? 0 : BAR);
    resizeContents();
    // The holder must lay the pane out again because its width has changed.
    fireResizeRequiredEvent(this);
  }

  public void resizeContents() {
    // Lays out only when preResizeCodeProcessing allows it. A true postResizeProcessing makes it
    // lay out once more.
    if (preResizeCodeProcessing()) {
      int width = getPanelWidth();
      if (expanded) {
        minimiseComponent(expandButton);
        // The title starts 4 pixels in and leaves BAR pixels for the retract button. At width 200
        // it spans 4 to 180. Math.max keeps sizes from going negative on a small pane.
        titleLabel.reshape(4, 0, Math.max(0, width - BAR - 4), BAR);
        retractButton.reshape(width - BAR, 0, BAR, BAR);
        treeScroll.reshape(0, BAR, width, Math.max(0, getPanelHeight() - BAR));
        // Makes the scroll pane lay out its viewport again at the new size.
        treeScroll.revalidate();
      } else {
        // Hidden parts are minimised rather than removed, so expanding brings them back.
        minimiseComponent(titleLabel);
        minimiseComponent(retractButton);
        minimiseComponent(treeScroll);
        expandButton.reshape(0, 0, width, BAR);
      }
      if (postResizeProcessing()) {
        resizeContents();
      }
    }
  }

  public void destroy() {
    // Detached so that the tree no longer calls into this view.
    tree.removeTreeSelectionListener(selectionListener);
    super.destroy();
  }
}
