/*
 * Selects the smaller of two utilities, using whichever value is non-null when only one is given.
 */
package uk.co.weltevik.minerva.util.tree.decision.usf;

/**
 * The selection function for minimising
 */
public class USFMinimise implements IUtilitySelectionFunction {

    private final String name = "Minimise";

    @Override
    public double select(Double d1, Double d2) {
        // When exactly one argument is null, the other is returned; with both present, Math.min
        // decides, so 3.0 and 7.5 give 3.0.
        if (d1 == null && d2 != null) {
            return d2;
        } else if (d1 != null && d2 == null) {
            return d1;
        } else {
            return Math.min(d1, d2);
        }
    }

    @Override
    public String getName() {
        return name;
    }


    @Override
    public String toString() {
        return name;
    }
}
