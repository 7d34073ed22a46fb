package uk.co.weltevik.minerva.model.questionnaire;

import java.util.EventObject;

/**
 * An event that identifies an answer whose name or description changed.
 */
public class AnswerEvent extends EventObject {

	/**
	 * The answer becomes the event's source; EventObject refuses a null source.
	 */
	public AnswerEvent(Answer answer) {
		super(answer);
	}
}
