package uk.co.weltevik.minerva.guicomponents.questionnaire;

import java.util.EventObject;

/**
 * Callback event generated when a user presses a button on the
 * QuestionnaireToolbarGC.
 * 
 */
public class QuestionnaireToolbarGCEvent
extends EventObject  {

    /**
     * Kept beside the EventObject source so the toolbar can be returned typed. setQtbgc changes
     * only this field; getSource still returns the constructor argument.
     */
    private QuestionnaireToolbarGC qtbgc = null;
    
	public QuestionnaireToolbarGCEvent(QuestionnaireToolbarGC qtbgc) {
        super(qtbgc);
        this.qtbgc = qtbgc;
    }
    
    /**
     * Get the toolbar that generated the event
     * @return questionnaire the toolbar
     */
    public QuestionnaireToolbarGC getQuestionnaireToolbar() { 
        return qtbgc;
    }

    /**
     * Set the toolbar that generated the event 
     * @param qtbgc the toolbar
     */
    public void setQtbgc(QuestionnaireToolbarGC qtbgc) {
        this.qtbgc = qtbgc;
    }
}
