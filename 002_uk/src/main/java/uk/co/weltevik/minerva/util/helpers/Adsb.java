package uk.co.weltevik.minerva.util.helpers;

import java.util.Date;
import java.util.Hashtable;

/**
 * Refusing stand-in for the licence verifier, whose own code is not in the tree. It verifies
 * nothing: every licence file is reported invalid, so callers take their refusal path.
 */
public class Adsb {

	/** Never verifies: always false, with error code 1 (invalid licence file). */
	public boolean K(String directory) {
		return false;
	}

	/** Error code of the last check: 1, invalid. */
	public int ihue() {
		return 1;
	}

	/** No exception is held. */
	public Exception Inxh() {
		return null;
	}

	/** No licence properties. */
	public Hashtable Hc() {
		// A new empty table on every call, so changes a caller makes to it are not kept.
		return new Hashtable();
	}

	/** No expiry date. */
	public Date zf() {
		return null;
	}

	/** Updates nothing. */
	public void Q(Hashtable properties, int mode) {
	}
}
