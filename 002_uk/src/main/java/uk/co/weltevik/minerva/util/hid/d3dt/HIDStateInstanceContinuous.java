/*
 * Pairs a state instance's label and value with a Range that is fixed when the object is built.
 */
package uk.co.weltevik.minerva.util.hid.d3dt;

import uk.co.weltevik.minerva.util.model.Range;

public class HIDStateInstanceContinuous extends HIDStateInstance {
	final public Range	range;

	public HIDStateInstanceContinuous(final String label, final double value, final Range range) {
		super(label, value);
		this.range = range;
	}
}
