package uk.co.weltevik.minerva.util.model;

/**
 * An error concerning an expression variable.
 */
public class MinervaVariableException extends Exception {

	public MinervaVariableException() {
		super();
	}

	public MinervaVariableException(String msg) {
		super(msg);
	}

	public MinervaVariableException(Throwable throwable) {
		super(throwable);
	}

	public MinervaVariableException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
