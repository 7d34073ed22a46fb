package uk.co.weltevik.minerva.util.model;

/**
 * An object with a name.
 */
public interface Nameable {

	NameDescription getName();

	void setName(NameDescription name);
}
