package uk.co.weltevik.minerva.util.model;

/**
 * An object with an integer id.
 */
public interface Identifiable {

	int getId();
}
