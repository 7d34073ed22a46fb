package uk.co.weltevik.minerva.util.tree;

/**
 * The type of a tree node, as a code.
 */
public interface IType {

	/**
	 * Nodes expose this through their final type field.
	 */
	int getType();
}
