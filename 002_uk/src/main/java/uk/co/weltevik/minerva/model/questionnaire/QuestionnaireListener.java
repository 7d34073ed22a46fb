package uk.co.weltevik.minerva.model.questionnaire;

import java.util.List;

/**
 * Listens to changes of a questionnaire and of its questions.
 */
public interface QuestionnaireListener {

	/** A question of the questionnaire fired qte; eventType is 0 name, 1 visibility, 2 answer mode, 3 other change. */
	void questionEventFired(QuestionnaireEvent qe, QuestionEvent qte, int eventType);

	void questionnaireIDChanged(QuestionnaireEvent qe);

	/**
	 * The event names only the questionnaire, so the added question is passed beside it.
	 */
	void questionAdded(QuestionnaireEvent qe, Question newQuestion);

	/**
	 * All the removed questions come in one call rather than in one event each.
	 */
	void questionsRemoved(QuestionnaireEvent qe, List questions);

	void questionnaireChanged(QuestionnaireEvent qe);
}
