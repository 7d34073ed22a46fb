package uk.co.weltevik.minerva.util.nptgenerator;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;

/**
 * The states of a node do not cover a value that its expression generates.
 */
public class NPTGeneratorInsufficientStateRangeException extends Exception {

	public NPTGeneratorInsufficientStateRangeException(String msg) {
		super(msg);
	}

	/** The node whose ranges need adjusting and the value they fail to contain. */
	public NPTGeneratorInsufficientStateRangeException(String msg, ExtendedNode node, double value) {
		super(msg);
	}
}
