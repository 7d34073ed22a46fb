package uk.co.weltevik.minerva.model.questionnaire;

/**
 * A question listener that does nothing; subclasses override the events they need.
 */
public class QuestionAdapter implements QuestionListener {

	/**
	 * Every method is empty, so any event a subclass does not override is ignored.
	 */
	public void questionNameDescriptionChanged(QuestionEvent qe) {}

	public void questionRecommendedAnswerModeChanged(QuestionEvent qe) {}

	public void questionChanged(QuestionEvent qe) {}
}
