package uk.co.weltevik.minerva.guicomponents.questionnaire;

import java.util.EventObject;

/**
 * Class contructs an event that can be fired to indicate that the
 * status of it's related QuestionGC has changed
 */
public class QuestionGCEvent extends EventObject {

	/**
	 * Constructor for QuestionGCEvent.
	 * @param questionGC source of the event
	 */
	public QuestionGCEvent(QuestionGC questionGC) {
		// The QuestionGC is available only as the event source.
		super(questionGC);
	}

}
