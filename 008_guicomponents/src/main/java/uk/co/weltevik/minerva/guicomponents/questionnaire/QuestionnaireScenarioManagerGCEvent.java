/*
 * Event passed to QuestionnaireScenarioManagerGCListener callbacks, with the manager that fires it
 * as the source.
 */
package uk.co.weltevik.minerva.guicomponents.questionnaire;

import java.util.EventObject;

public class QuestionnaireScenarioManagerGCEvent extends EventObject{
    
	private QuestionnaireScenarioManagerGC qsmgc = null;


    public QuestionnaireScenarioManagerGCEvent(QuestionnaireScenarioManagerGC qsmgc){
        super(qsmgc);
    }

    /**
     * Null until setQsmgc is called; the constructor sets only the inherited source, not this
     * field.
     */
    public QuestionnaireScenarioManagerGC getScenarioManager(){
        return this.qsmgc;
    }

    public void setQsmgc(QuestionnaireScenarioManagerGC qsmgc){
        this.qsmgc = qsmgc;
    }
}
