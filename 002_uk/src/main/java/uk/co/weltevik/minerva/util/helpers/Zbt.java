package uk.co.weltevik.minerva.util.helpers;

/**
 * Refusing stand-in for the licence verifier's unlocker, whose own code is not in the tree. It
 * unlocks nothing: every key is rejected.
 */
public class Zbt {

	/** Never unlocks: always false, with error code 1 (key rejected). */
	public boolean Fl(String directory, String key) {
		// Neither argument is read, so the result is the same for every directory and key.
		return false;
	}

	/** Error code of the last unlock: 1, key rejected. */
	public int ihue() {
		return 1;
	}

	/** No exception is held. */
	public Exception Inxh() {
		return null;
	}
}
