package uk.co.weltevik.minerva.util.helpers;

/**
 * Refusing stand-in for the licence verifier's challenge, whose own code is not in the tree.
 */
public class Ceex {

	/** Never passes. */
	public boolean Ika(Adsb verifier) {
		// Returns false for any verifier passed, null included.
		return false;
	}
}
