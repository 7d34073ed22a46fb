package uk.co.weltevik.minerva.util.model.color;

/**
 * This class encompasses all properties that will accompany a color code
 * on a finite set of values.
 */
public class FiniteColorCode extends ColorCode {
	/**
	 * Adds nothing to ColorCode; the type alone marks the code as covering a finite set of values.
	 */
	public FiniteColorCode() {
		super();
	}
}
