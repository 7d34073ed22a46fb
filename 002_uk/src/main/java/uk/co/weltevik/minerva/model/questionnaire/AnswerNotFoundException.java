/*
 * Checked exception for an answer that was not found; being a QuestionnaireException, it is also
 * caught by handlers of that type.
 */
package uk.co.weltevik.minerva.model.questionnaire;

/**
 * A requested answer was not found.
 */
public class AnswerNotFoundException extends QuestionnaireException {

	public AnswerNotFoundException() {
		super();
	}

	public AnswerNotFoundException(String msg) {
		super(msg);
	}

	public AnswerNotFoundException(Throwable throwable) {
		super(throwable);
	}

	public AnswerNotFoundException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
