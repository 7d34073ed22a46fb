package uk.co.weltevik.minerva.util.tree.decision.usf;

/**
 * The Class USFMaximise.
 */
public class USFMaximise implements IUtilitySelectionFunction {
	
	/** The name. */
	private final String name = "Maximise";

	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.util.tree.decision.usf.IUtilitySelectionFunction#select(double, double)
	 */
	@Override
	public double select(double util1, double util2) {
		// Math.max returns NaN if either utility is NaN, and treats 0.0 as greater than -0.0.
		return Math.max(util1, util2);
	}

	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.util.tree.decision.usf.IUtilitySelectionFunction#getName()
	 */
	@Override
	public String getName() {
		return "Maximise";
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
