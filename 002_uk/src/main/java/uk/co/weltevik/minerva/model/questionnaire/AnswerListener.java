package uk.co.weltevik.minerva.model.questionnaire;

/**
 * Listens to changes of an answer.
 */
public interface AnswerListener {

	/**
	 * Called after the change has been made; the source of ae is the changed answer.
	 */
	void answerNameDescriptionChanged(AnswerEvent ae);
}
