package uk.co.weltevik.minerva.guicomponents.questionnaire;

import java.util.EventListener;
import java.util.List;

import javax.swing.AbstractButton;

/**
 * Listener for callback of QuestionnaireToolbarGC events.
 * 
 */
public interface QuestionnaireToolbarGCListener
extends EventListener {
      
       /**
        * Alert the listener for the source callback
        * @param cge call back event
        * @param button the button pressed
        * @param selectedItems the questionnaire components selected when the button was pressed
        */
       public void buttonPressed(QuestionnaireToolbarGCEvent cge, AbstractButton button, List selectedItems);
       

}
