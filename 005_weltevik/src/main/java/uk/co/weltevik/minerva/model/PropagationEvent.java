package uk.co.weltevik.minerva.model;

import java.util.EventObject;

/**
 * A class to hold details of a propagation event.
 */
public class PropagationEvent extends EventObject{

	/**
	 * Creates a PropagationEvent.
	 * @param propagation
	 * propagation
	 */
	public PropagationEvent(Object propagation){
		// Takes a plain Object, so any propagation source is accepted. EventObject throws
		// IllegalArgumentException if it is null.
		super(propagation);
	}
}
