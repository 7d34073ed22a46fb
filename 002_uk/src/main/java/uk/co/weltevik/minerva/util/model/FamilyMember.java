package uk.co.weltevik.minerva.util.model;

import java.util.List;

/**
 * A member of a tree of objects, knowing its own id, its parent's id (-1 for none) and its
 * children.
 */
public interface FamilyMember extends Identifiable {

	int getParentId();

	void setParentId(int parentId);

	List getChildren();

	void setChildren(List children);
}
