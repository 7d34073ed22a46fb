package uk.co.weltevik.minerva.model.questionnaire;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * An event that identifies a questionnaire, with the type of change and its attributes.
 */
public class QuestionnaireEvent extends EventObject {

	/** The EventType set when a questionnaire's name changes. */
	public static int NAME_CHANGED = 0;

	/**
	 * These stay -1 and an empty list unless the three-argument constructor sets them.
	 */
	private int eventType = -1;
	private List eventAttributes = new ArrayList();

	public QuestionnaireEvent(Questionnaire questionnaire) {
		super(questionnaire);
	}

	/** The form Questionnaire uses when an id changes; nothing reads the previous id, so it is not kept. */
	public QuestionnaireEvent(Questionnaire questionnaire, int oldId) {
		super(questionnaire);
	}

	public QuestionnaireEvent(Questionnaire questionnaire, int eventType, List eventAttributes) {
		super(questionnaire);
		this.eventType = eventType;
		// The list is kept as passed, so passing null makes getEventAttributes return null.
		this.eventAttributes = eventAttributes;
	}

	public int getEventType() {
		return eventType;
	}

	public List getEventAttributes() {
		return eventAttributes;
	}
}
