package uk.co.weltevik.minerva.model;

/**
 * An exception indicating that the propagation process was terminated
 */
public class PropagationTerminatedException extends Exception {

	/**
	 * Exception with no message
	 */
	public PropagationTerminatedException(){
		// Kept apart from PropagationException so callers can tell a deliberate stop from a
		// failure.
		super();
	}
	
	/**
	 * Exception with a message
	 * @param msg
	 * message
	 */
	public PropagationTerminatedException(String msg){
		super(msg);
	}
	
	/**
	 * Exception caused by a Throwable
	 * @param throwable
	 * throwable
	 */
	public PropagationTerminatedException(Throwable throwable){
		super(throwable);
	}

	/**
	 * Exception caused by a Throwable and with a message
	 * @param msg
	 * message
	 * @param throwable
	 * throwable
	 */
	public PropagationTerminatedException(String msg, Throwable throwable){
		super(msg, throwable);
	}
}
