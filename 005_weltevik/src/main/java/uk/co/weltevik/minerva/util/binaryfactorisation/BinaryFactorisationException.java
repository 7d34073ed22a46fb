package uk.co.weltevik.minerva.util.binaryfactorisation;

/**
 * An exception thrown if an error occurrs during the binary trreefacroistion of Extended Node.
 */
public class BinaryFactorisationException extends Exception{
	/**
	 * Default Constructor
	 */
	public BinaryFactorisationException(){
		// Carries no message or cause; the other constructors let callers keep the reason and root
		// failure.
		super();
	}
	
	/**
	 * Constuct an exception instance from an error message
	 * @param errorMessage an error message
	 */
	public BinaryFactorisationException(String errorMessage){
		super(errorMessage);
	}
	
	/**
	 * Constuct an exception instance from an error message and a root cause exception
	 * @param errorMessage an error message
	 * @param rootCause the root cause of the exception
	 */
	public BinaryFactorisationException(String errorMessage, Throwable rootCause){
		// Keeps the underlying failure as the cause, so its stack trace is printed along with this
		// one.
		super(errorMessage, rootCause);
	}
	
	/**
	 * Constuct an exception instance from a root cause exception
	 * @param rootCause the root cause of the exception
	 */
	public BinaryFactorisationException(Throwable rootCause){
		super(rootCause);
	}
}
