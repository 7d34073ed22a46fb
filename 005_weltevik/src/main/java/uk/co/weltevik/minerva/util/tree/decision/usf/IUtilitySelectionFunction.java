/*
 * Contract for choosing one of two possibly null utility values and naming the rule used.
 */
package uk.co.weltevik.minerva.util.tree.decision.usf;

/**
 * Utility Selection funtion.
 */
public interface IUtilitySelectionFunction {

    double select(Double d1, Double d2);

    String getName();
}
