/*
 * Event passed to ExpandableQuestionnaireGCListener callbacks, with the component that fires it as
 * the source.
 */
package uk.co.weltevik.minerva.guicomponents.questionnaire;

import java.util.EventObject;

public class ExpandableQuestionnaireGCEvent extends EventObject {
	private ExpandableQuestionnaireGC eqgc = null;

	/**
	 * @param eqgc source of the event
	 */
	public ExpandableQuestionnaireGCEvent(ExpandableQuestionnaireGC eqgc) {
		super(eqgc);
	}
	
    /**
     * Null until setQtbgc is called; the constructor sets only the inherited source, not this
     * field.
     */
    public ExpandableQuestionnaireGC getExpandableQuestionnaireGUIComponent(){
        return this.eqgc;
    }	

    public void setQtbgc(ExpandableQuestionnaireGC eqgc){
        this.eqgc = eqgc;
    }	    
}
