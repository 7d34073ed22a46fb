package uk.co.weltevik.minerva.util.helpers;

/**
 * Refusing stand-in for a helper of the licence verifier, whose own code is not in the tree. It
 * holds and turns out no key.
 */
public class Wtb {

	/** No bytes. */
	public static byte[] fgl(String text) {
		// The argument is not read, and every call returns a new zero-length array.
		return new byte[0];
	}

	/** No text. */
	public static String wkcc(byte[] bytes) {
		return "";
	}
}
