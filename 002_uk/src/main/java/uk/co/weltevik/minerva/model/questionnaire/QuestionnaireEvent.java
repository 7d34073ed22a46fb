package uk.co.weltevik.minerva.model.questionnaire;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * An event that identifies a questionnaire, with the type of change, its attributes, or the
 * questionnaire's previous id.
 */
public class QuestionnaireEvent extends EventObject {

	/** The EventType set when a questionnaire's name changes. */
	public static int NAME_CHANGED = 0;

	private int eventType = -1;
	private List eventAttributes = new ArrayList();
	/** -1 means no previous id was supplied. */
	private int oldQuestionnaireId = -1;

	public QuestionnaireEvent(Questionnaire questionnaire) {
		super(questionnaire);
	}

	public QuestionnaireEvent(Questionnaire questionnaire, int oldId) {
		super(questionnaire);
		this.oldQuestionnaireId = oldId;
	}

	public QuestionnaireEvent(Questionnaire questionnaire, int eventType, List eventAttributes) {
		super(questionnaire);
		this.eventType = eventType;
		this.eventAttributes = eventAttributes;
	}

	public int getEventType() {
		return eventType;
	}

	public List getEventAttributes() {
		return eventAttributes;
	}

	public int getOldQuestionnaireId() {
		return oldQuestionnaireId;
	}
}
