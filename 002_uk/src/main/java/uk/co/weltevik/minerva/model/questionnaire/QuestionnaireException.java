/*
 * Checked base exception for questionnaire errors; catching it also catches
 * AnswerNotFoundException and QuestionnaireNotFoundException, though not
 * QuestionNotFoundException.
 */
package uk.co.weltevik.minerva.model.questionnaire;

/**
 * An error concerning a questionnaire.
 */
public class QuestionnaireException extends Exception {

	public QuestionnaireException() {
		super();
	}

	public QuestionnaireException(String msg) {
		super(msg);
	}

	public QuestionnaireException(Throwable throwable) {
		super(throwable);
	}

	public QuestionnaireException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
