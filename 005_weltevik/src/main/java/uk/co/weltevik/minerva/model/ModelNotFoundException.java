package uk.co.weltevik.minerva.model;

/**
 * An exception indicating that a requested model was not found.
 */
public class ModelNotFoundException extends ModelException {
	
	/**
	 * Exception with no message
	 */
	public ModelNotFoundException(){
		// A ModelException subtype, so existing catch blocks for ModelException also catch it.
		super();
	}
	
	/**
	 * Exception with a message
	 * @param msg
	 * message
	 */
	public ModelNotFoundException(String msg){
		super(msg);
	}
	
	/**
	 * Exception caused by a Throwable
	 * @param throwable
	 * throwable
	 */
	public ModelNotFoundException(Throwable throwable){
		super(throwable);
	}

	/**
	 * Exception caused by a Throwable and with a message
	 * @param msg
	 * message
	 * @param throwable
	 * throwable
	 */
	public ModelNotFoundException(String msg, Throwable throwable){
		super(msg, throwable);
	}
}
