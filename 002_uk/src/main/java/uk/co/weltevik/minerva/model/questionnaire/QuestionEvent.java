package uk.co.weltevik.minerva.model.questionnaire;

import java.util.EventObject;

/**
 * An event that identifies a question and, for attribute changes, which attribute changed.
 */
public class QuestionEvent extends EventObject {

	/** The changed attribute, -1 when none is given. */
	private int eventType = -1;

	/**
	 * eventType stays -1, meaning that no particular attribute is named.
	 */
	public QuestionEvent(Question question) {
		super(question);
	}

	/**
	 * eventType is stored as given, with no check of its range.
	 */
	public QuestionEvent(Question question, int eventType) {
		super(question);
		this.eventType = eventType;
	}

	public int getEventType() {
		return eventType;
	}
}
