package uk.co.weltevik.minerva.model.extendedbn;

/**
 * Listens to changes of an extended state.
 */
public interface ExtendedStateListener {

	/**
	 * Changes of name and of description share this one event.
	 */
	void extendedStateNameDescriptionChanged(ExtendedStateEvent ese);
}
