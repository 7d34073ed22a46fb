package uk.co.weltevik.minerva.util.io;

/**
 * An error in reading or writing a file.
 */
public class FileHandlingException extends Exception {

	public FileHandlingException() {
		super();
	}

	public FileHandlingException(String msg) {
		super(msg);
	}

	public FileHandlingException(Throwable throwable) {
		super(throwable);
	}

	public FileHandlingException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
