package uk.co.weltevik.minerva.util.tree;

/**
 * Reads and writes the label and value of a link, which the link holds as its composites.
 */
public interface LinkManipulator<L extends Link<N>, N extends Node> {

	/**
	 * Link.setLabel and Link.setValue return whatever these return.
	 */
	Link setLabel(L link, String label);

	String getLabel(L link);

	Link setValue(L link, double value);

	double getValue(L link);
}
