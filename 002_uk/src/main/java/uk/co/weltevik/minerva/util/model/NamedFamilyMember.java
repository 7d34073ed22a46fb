package uk.co.weltevik.minerva.util.model;

/**
 * A family member with a name.
 */
public interface NamedFamilyMember extends FamilyMember {

	NameDescription getName();
}
