package uk.co.weltevik.minerva.model;

/**
 * An exception related to message passing links
 */
public class MessagePassingLinkException extends Exception {
	
	/**
	 * Exception with no message
	 */
	public MessagePassingLinkException(){
		// Message and cause are both left null.
		super();
	}
	
	/**
	 * Exception with a message
	 * @param msg
	 * message
	 */
	public MessagePassingLinkException(String msg){
		super(msg);
	}
	
	/**
	 * Exception caused by a Throwable
	 * @param throwable
	 * throwable
	 */
	public MessagePassingLinkException(Throwable throwable){
		// Wrapping a Throwable lets callers rethrow lower-level failures as a link error while
		// keeping the cause chain.
		super(throwable);
	}

	/**
	 * Exception caused by a Throwable and with a message
	 * @param msg
	 * message
	 * @param throwable
	 * throwable
	 */
	public MessagePassingLinkException(String msg, Throwable throwable){
		super(msg, throwable);
	}
}
