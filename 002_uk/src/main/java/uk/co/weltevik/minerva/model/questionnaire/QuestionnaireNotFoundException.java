/*
 * Checked exception for a questionnaire that was not found; as a subclass of
 * QuestionnaireException it is caught by handlers of that type too.
 */
package uk.co.weltevik.minerva.model.questionnaire;

/**
 * A requested questionnaire was not found.
 */
public class QuestionnaireNotFoundException extends QuestionnaireException {

	public QuestionnaireNotFoundException() {
		super();
	}

	public QuestionnaireNotFoundException(String msg) {
		super(msg);
	}

	public QuestionnaireNotFoundException(Throwable throwable) {
		super(throwable);
	}

	public QuestionnaireNotFoundException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
