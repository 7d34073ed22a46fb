package uk.co.weltevik.minerva.model;

/**
 * An exception related to the propagation process
 */
public class PropagationException extends Exception {

	/**
	 * Exception with no message
	 */
	public PropagationException(){
		// Checked exception, so propagateScenario and similar methods must declare or handle it.
		super();
	}
	
	/**
	 * Exception with a message
	 * @param msg
	 * message
	 */
	public PropagationException(String msg){
		super(msg);
	}
	
	/**
	 * Exception caused by a Throwable
	 * @param throwable
	 * throwable
	 */
	public PropagationException(Throwable throwable){
		super(throwable);
	}

	/**
	 * Exception caused by a Throwable and with a message
	 * @param msg
	 * message
	 * @param throwable
	 * throwable
	 */
	public PropagationException(String msg, Throwable throwable){
		super(msg, throwable);
	}
}
