package uk.co.weltevik.minerva.util.tree.decision.usf;

/**
 * The Class USFMinimise.
 */
public class USFMinimise implements IUtilitySelectionFunction {
	
	/** The name. */
	private final String name = "Minimise";

	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.util.tree.decision.usf.IUtilitySelectionFunction#select(double, double)
	 */
	@Override
	public double select(double util1, double util2) {
		// Math.min returns NaN if either utility is NaN, and treats -0.0 as smaller than 0.0.
		return Math.min(util1, util2);
	}

	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.util.tree.decision.usf.IUtilitySelectionFunction#getName()
	 */
	@Override
	public String getName() {
		return "Minimise";
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Returns the same text as getName, so display and lookup by name agree.
		return name;
	}
	
}
