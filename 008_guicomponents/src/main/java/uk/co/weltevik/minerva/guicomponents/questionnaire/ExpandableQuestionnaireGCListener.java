package uk.co.weltevik.minerva.guicomponents.questionnaire;

import java.awt.event.MouseEvent;
import java.util.EventListener;
import java.util.List;

/**
 * Listener for item selections and function requests coming from an ExpandableQuestionnaireGC.
 */
public interface ExpandableQuestionnaireGCListener extends EventListener{
	/**
     *  Fired when an item is selected.
	 * @param e
	 * @param qcgc
	 * @param isSelected
	 * @param ctrlDown
	 * @param shiftDown
	 * @param me
	 */
	public void itemSelected(ExpandableQuestionnaireGCEvent e, QuestionnaireComponentGCInterface qcgc, boolean isSelected, boolean ctrlDown, boolean shiftDown, MouseEvent me);	

	/**
	 * A function has been requested
	 * @param e
	 * @param functionName Name of the requested function
	 * @param indexList Indexes of the items the function is requested for
	 */
	public void functionRequested(ExpandableQuestionnaireGCEvent e, String functionName, List indexList);	
}
