package uk.co.weltevik.minerva.util.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Links family members to their parents by their ids, and records the ids of parents on their
 * children.
 */
public class FamilyProcessor {

	/** The id a member without a parent holds as its parent id. */
	public static final int NO_PARENT = -1;

	private FamilyProcessor() {
	}

	/** Links the members to their parents by each member's own parent id. */
	public static List linkFamilyMembers(List familyMembers) throws FamilyMemberException {
		List parentIds = new ArrayList();
		for (int i = 0; i < familyMembers.size(); i++) {
			parentIds.add(Integer.valueOf(((FamilyMember) familyMembers.get(i)).getParentId()));
		}
		return linkFamilyMembers(familyMembers, parentIds);
	}

	/**
	 * Gives each parent the members whose parent id (parentIds, in the order of familyMembers) is
	 * its id, and returns the members without a parent.
	 */
	public static List linkFamilyMembers(List familyMembers, List parentIds) throws FamilyMemberException {
		List topLevel = new ArrayList();
		Map<FamilyMember, List> children = new LinkedHashMap<>();
		for (int i = 0; i < familyMembers.size(); i++) {
			FamilyMember fm = (FamilyMember) familyMembers.get(i);
			int parentId = ((Integer) parentIds.get(i)).intValue();
			if (parentId == NO_PARENT) {
				topLevel.add(fm);
				continue;
			}
			FamilyMember parent = null;
			for (int j = 0; j < familyMembers.size() && parent == null; j++) {
				FamilyMember candidate = (FamilyMember) familyMembers.get(j);
				if (candidate != fm && candidate.getId() == parentId) parent = candidate;
			}
			if (parent == null) {
				throw new FamilyMemberException("No parent with id " + parentId + " for the member with id " + fm.getId());
			}
			children.computeIfAbsent(parent, p -> new ArrayList()).add(fm);
		}
		for (Map.Entry<FamilyMember, List> e : children.entrySet()) {
			e.getKey().setChildren(e.getValue());
		}
		return topLevel;
	}

	/**
	 * Marks the given members as top level and sets, down through their children, each child's
	 * parent id to its parent's id.
	 */
	public static void generateParentIds(List familyMembers) {
		for (int i = 0; i < familyMembers.size(); i++) {
			FamilyMember fm = (FamilyMember) familyMembers.get(i);
			fm.setParentId(NO_PARENT);
			setParentIdOfChildren(fm);
		}
	}

	private static void setParentIdOfChildren(FamilyMember parent) {
		List children = parent.getChildren();
		for (int i = 0; children != null && i < children.size(); i++) {
			FamilyMember child = (FamilyMember) children.get(i);
			child.setParentId(parent.getId());
			setParentIdOfChildren(child);
		}
	}

	/** The members whose parent id is parentId. */
	public static List getFamilyMembersWithParentID(List familyMembers, int parentId) {
		List found = new ArrayList();
		for (int i = 0; i < familyMembers.size(); i++) {
			FamilyMember fm = (FamilyMember) familyMembers.get(i);
			if (fm.getParentId() == parentId) found.add(fm);
		}
		return found;
	}
}
