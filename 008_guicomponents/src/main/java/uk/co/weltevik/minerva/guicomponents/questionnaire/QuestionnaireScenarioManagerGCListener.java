package uk.co.weltevik.minerva.guicomponents.questionnaire;

import java.util.EventListener;

import uk.co.weltevik.minerva.model.scenario.Scenario;

/**
 * Listener for changes a user makes to scenarios through the scenario manager: additions,
 * removals, active-status toggles and renames. Removal and toggle events give the scenario's index
 * within the manager so listeners can keep position-based views aligned.
 */
public interface QuestionnaireScenarioManagerGCListener extends EventListener{
    
   /** This event is broadcasted to any listeners when a new scenario is added to
    * the manager 
    * @param qsmgce
    * @param scenario Scenario added to the manager
    */
    public void scenarioAdded(QuestionnaireScenarioManagerGCEvent qsmgce, Scenario scenario);   

   /** This event is broadcasted to any listeners when a scenario or range of 
    * scenarios are deleted from the manager 
    * @param qsmgce
    * @param scenario Scenario deleted
    * @param index Index in the manager which the scenario was contained before
    * it was removed
    */
   public void scenariosRemoved(QuestionnaireScenarioManagerGCEvent qsmgce, 
    		                      Scenario scenario, int index);
   
   /**
    * This event is broadcast when a scenario's active status is toggled in the
    * scenario manager GUI, note that this is not when scenarios are applied to
    * a junction tree or a canvas but only withing the GUI 
	 * @param qsmgce
	 * @param scenario Scenario which has its active status changed.  It is 
	 * important to realise that the instance returned is the one maintained
	 * by the QuestionnaireScenarioManagerGC
	 * @param index Index of the scenario within the manager
	 * @param isActive boolean if true then the scenario was made active, if 
	 * false then it was made inactive
	 */
    public void scenarioActiveStatusToggled(QuestionnaireScenarioManagerGCEvent qsmgce,
                                            Scenario scenario, int index, boolean isActive);
    /**
     * This event is broadcast when a scenario's name is changed.  It should be noted
     * that this is not the same as the checking for a NodeChanged observation in a 
     * scenario such as that done by an AnswerSetControlGC but only when the user
     * sets a scenario's name through the scenario manager itself
	 * @param qsmgce
	 * @param scenario Scenario which has it's name changed;
	 * @param name New name of the scenario
	 */    
    public void scenarioNameChanged(QuestionnaireScenarioManagerGCEvent qsmgce,
                                           Scenario scenario, String name);    
}
