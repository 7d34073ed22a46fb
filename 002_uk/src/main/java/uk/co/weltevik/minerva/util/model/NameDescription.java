package uk.co.weltevik.minerva.util.model;

import java.io.Serializable;

/**
 * The name of an object: a short description (its name) and a long description.
 */
public class NameDescription implements Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	private String shortDescription;
	private String longDescription;

	public NameDescription() {
		this("", "");
	}

	public NameDescription(String shortDescription, String longDescription) {
		this.shortDescription = shortDescription;
		this.longDescription = longDescription;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public String getLongDescription() {
		return longDescription;
	}

	public void setLongDescription(String longDescription) {
		this.longDescription = longDescription;
	}

	@Override
	public Object clone() {
		return new NameDescription(shortDescription, longDescription);
	}

	/** The short description, as lists and trees show it. */
	@Override
	public String toString() {
		return shortDescription;
	}
}
