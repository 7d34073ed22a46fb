package uk.co.weltevik.minerva.model.querymodel;

/**
 * An error in defining or running a query.
 */
public class QueryException extends Exception {

	public QueryException(String msg) {
		super(msg);
	}

	/**
	 * Keeps the underlying cause, such as a parser error, for the stack trace.
	 */
	public QueryException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
