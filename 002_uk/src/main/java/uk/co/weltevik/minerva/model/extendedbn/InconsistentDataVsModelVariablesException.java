package uk.co.weltevik.minerva.model.extendedbn;

/**
 * The variables in the data do not match the nodes in the model.
 */
public class InconsistentDataVsModelVariablesException extends ExtendedBNException {

	/**
	 * A checked subclass of ExtendedBNException, so a catch of that also catches this.
	 */
	public InconsistentDataVsModelVariablesException() {
		super();
	}

	public InconsistentDataVsModelVariablesException(String msg) {
		super(msg);
	}

	public InconsistentDataVsModelVariablesException(Throwable throwable) {
		super(throwable);
	}

	public InconsistentDataVsModelVariablesException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
