package uk.co.weltevik.minerva.util.helpers;

/**
 * The application could not be initialised; the code tells why.
 */
public class MinervaInitializationException extends Exception {

	/** Why initialisation failed. */
	public enum CODE {
		/**
		 * NO_LICENCE and NO_LICENSE are distinct constants, and a check for one does not match the
		 * other.
		 */
		EULA, HEAD_MISMATCH, NATIVE_LIBS, NO_LICENCE, NO_LICENSE, PRODUCT_INVALID
	}

	/** Failures raised without a code count as an invalid product. */
	private final CODE code;

	public MinervaInitializationException(String msg) {
		this(msg, CODE.PRODUCT_INVALID);
	}

	public MinervaInitializationException(String msg, Throwable cause) {
		this(msg, cause, CODE.PRODUCT_INVALID);
	}

	public MinervaInitializationException(String msg, CODE code) {
		super(msg);
		this.code = code;
	}

	public MinervaInitializationException(String msg, Throwable cause, CODE code) {
		super(msg, cause);
		this.code = code;
	}

	public CODE getCode() {
		return code;
	}
}
