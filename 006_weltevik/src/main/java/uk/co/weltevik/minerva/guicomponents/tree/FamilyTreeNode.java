package uk.co.weltevik.minerva.guicomponents.tree;

import javax.swing.tree.DefaultMutableTreeNode;

import uk.co.weltevik.minerva.util.model.FamilyMember;
import uk.co.weltevik.minerva.util.model.NamedFamilyMember;

/**
 * Tree node holding a FamilyMember, such as a meta data item or a network, shown by its name.
 */
public class FamilyTreeNode extends DefaultMutableTreeNode {

  public FamilyTreeNode(FamilyMember member) {
    super(member);
  }

  public FamilyMember getFamilyMember() {
    // Fails with a ClassCastException if the user object was replaced by something other than a
    // FamilyMember.
    return (FamilyMember) getUserObject();
  }

  public String toString() {
    Object o = getUserObject();
    // A null or unnamed member, such as the unnamed root, shows as empty text.
    return o instanceof NamedFamilyMember ? ((NamedFamilyMember) o).getName().getShortDescription() : "";
  }
}
