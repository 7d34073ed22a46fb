/*
 * Reduces two utility values to one chosen value, under a named rule.
 */
package uk.co.weltevik.minerva.util.tree.decision.usf;

/**
 * The Interface IUtilitySelectionFunction.
 */
public interface IUtilitySelectionFunction {
	public double select(double util1, double util2);
	public String getName();
}
