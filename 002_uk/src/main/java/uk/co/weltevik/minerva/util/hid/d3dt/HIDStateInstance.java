package uk.co.weltevik.minerva.util.hid.d3dt;

/**
 * Represents a state instance in the DT for Hybrid Influence Diagrams. Keeps track of the label and the probability 
 *  of a certain state occurring to create this sub-tree
 */
public class HIDStateInstance {
	/**
	 * Each instance holds the label and the probability of one state branch.
	 */
	public final String	label;
	public final double	value;
	public HIDStateInstance(final String label, final double value) {
		this.label = label;
		this.value = value;
	}
}
