package uk.co.weltevik.minerva.guicomponents.questionnaire;

import java.awt.event.MouseEvent;
import java.util.EventListener;

/**
* This class defines the methods whose implementation is required to listen
* to events broadcast by a QuestionGC
*/

public interface QuestionGCListener extends EventListener{

	/**
	 * Fired when the expanded status of the QuestionGC which fired this event
	 * changes
	 * @param qgce
	 */
	public void questionExpandedStatusChanged(QuestionGCEvent qgce);
	/**
     * This event is broadcast to any listeners when an item 
     * selection has changed status
	 * @param qgce
	 * @param isSelected
     * @param ctrl boolean true if the control key is pressed when the selection is made
     * @param shift boolean true if the shift key is pressed when the selection is made
     * @param me MouseEvent which created the action
	 */
	public void selectionStatusChanged(QuestionGCEvent qgce, boolean isSelected, boolean ctrl, boolean shift, MouseEvent me);		
}
