/*
 * Passes an optional message and cause to the matching ModelException constructors; the
 * no-argument form sets neither.
 */
package uk.co.weltevik.minerva.model.metadata;

import uk.co.weltevik.minerva.model.ModelException;

public class MetaDataNotFoundException extends ModelException {

	public MetaDataNotFoundException() {

	}

	public MetaDataNotFoundException(String message) {
		super(message);
	}

	public MetaDataNotFoundException(Throwable cause) {
		super(cause);
	}

	public MetaDataNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

}
