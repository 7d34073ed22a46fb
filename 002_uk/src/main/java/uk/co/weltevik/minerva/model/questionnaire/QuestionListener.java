package uk.co.weltevik.minerva.model.questionnaire;

/**
 * Listens to changes of a question.
 */
public interface QuestionListener {

	/**
	 * QuestionAdapter implements all three methods as empty ones.
	 */
	void questionNameDescriptionChanged(QuestionEvent qe);

	void questionRecommendedAnswerModeChanged(QuestionEvent qe);

	void questionChanged(QuestionEvent qe);
}
