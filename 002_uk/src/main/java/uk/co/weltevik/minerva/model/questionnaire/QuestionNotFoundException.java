/*
 * Checked exception for a question that was not found; it extends Exception directly, so handlers
 * of QuestionnaireException do not catch it.
 */
package uk.co.weltevik.minerva.model.questionnaire;

/**
 * A requested question was not found.
 */
public class QuestionNotFoundException extends Exception {

	public QuestionNotFoundException() {
		super();
	}

	public QuestionNotFoundException(String msg) {
		super(msg);
	}

	public QuestionNotFoundException(Throwable throwable) {
		super(throwable);
	}

	public QuestionNotFoundException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
