/*
 * A checked exception for a failed CSV report write; its constructors pass a message, a cause,
 * both or neither to Exception.
 */
package uk.co.weltevik.minerva.util.io;

/**
 * An error in writing a CSV report.
 */
public class CSVReportingException extends Exception {

	public CSVReportingException() {
		super();
	}

	public CSVReportingException(String msg) {
		super(msg);
	}

	public CSVReportingException(Throwable throwable) {
		super(throwable);
	}

	public CSVReportingException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
