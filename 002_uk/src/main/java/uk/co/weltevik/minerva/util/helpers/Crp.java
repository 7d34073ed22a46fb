package uk.co.weltevik.minerva.util.helpers;

/**
 * Refusing stand-in for a helper of the licence verifier, whose own code is not in the tree. It
 * sets up nothing.
 */
public class Crp {

	/** Does nothing. */
	public static void yx(String key) {
	}
}
