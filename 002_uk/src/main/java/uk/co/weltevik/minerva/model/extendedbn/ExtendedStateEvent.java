package uk.co.weltevik.minerva.model.extendedbn;

import java.util.EventObject;

/**
 * An event that identifies an extended state whose name or description changed.
 */
public class ExtendedStateEvent extends EventObject {

	/**
	 * A null state throws IllegalArgumentException, because EventObject requires a source.
	 */
	public ExtendedStateEvent(ExtendedState extendedState) {
		super(extendedState);
	}
}
