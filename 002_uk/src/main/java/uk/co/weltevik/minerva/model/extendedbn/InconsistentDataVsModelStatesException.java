package uk.co.weltevik.minerva.model.extendedbn;

/**
 * The states in the data do not match the states in the model.
 */
public class InconsistentDataVsModelStatesException extends ExtendedBNException {

	/**
	 * A checked subclass of ExtendedBNException, so a catch of that also catches this.
	 */
	public InconsistentDataVsModelStatesException() {
		super();
	}

	public InconsistentDataVsModelStatesException(String msg) {
		super(msg);
	}

	public InconsistentDataVsModelStatesException(Throwable throwable) {
		super(throwable);
	}

	public InconsistentDataVsModelStatesException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
