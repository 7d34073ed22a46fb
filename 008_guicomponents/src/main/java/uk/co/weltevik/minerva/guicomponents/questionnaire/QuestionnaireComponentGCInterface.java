package uk.co.weltevik.minerva.guicomponents.questionnaire;

import java.util.List;

import uk.co.weltevik.minerva.model.scenario.Scenario;

/**
 * Interface that when implemented should provides methods for interfacing
 * with scenario handling components.
 *
 */
public interface QuestionnaireComponentGCInterface{
	
    /**
     * Gets wether the component is editable or not
     * @return boolean represeting editable
     */
    public boolean getEditable();    
	/**
	 * Sets wether the component is editable or not
	 */
	public void setEditable(boolean editable);
	
    /**
     * Gets the scenarios being considered by this component
     * @return List of Scenario classes
     */
    public List getScenarios();    

    /**
     * Adds a scenario to the component, if "atEnd" is set to true then this
     * scenario will be set as the primary scenario if the current primary 
     * scenario is null.
     * @param scenario
     * @param atEnd
     */
    public void addScenario(Scenario scenario, boolean atEnd);
    
    /**
     * Sets the primary scenario of this component
     * @param scenario
     */
    public void setPrimaryScenario(Scenario scenario);
    
    /**
     * Sets the scenario of this component
     * @param scenario
     */
    public void setScenario(Scenario scenario);
	
    /**
     * Replaces one scenario with another, the new scenario will be put into
     * the same position as the one it replaces
     * @param oldScenario
     * @param newScenario
     * @param setPrimaryScenario
     */
    public void replaceScenario(Scenario oldScenario, Scenario newScenario, boolean setPrimaryScenario);
    
    /**
     * Replaces one scenario with another, the new scenario will be put into
     * the same position as the one it replaces
     * @param index of the old scenario
     * @param scenario the new scenario
     * @param setPrimaryScenario
     */
    public void replaceScenario(int index, Scenario scenario, boolean setPrimaryScenario);
    
    /**
     * Removes a scenario from this component
     * @param index
     */
    public void removeScenario(int index);
    
    /**
     * Removes a scenario from this component
     * @param scenario
     */
    public void removeScenario(Scenario scenario);    
	
	/**
	 * Gets whether the component is selected. Implementations of this interface work with multiple
	 * scenarios, one of which may be primary, and addScenario's atEnd flag controls whether a
	 * scenario can become primary.
	 */
	public boolean getIsSelected();
	/**
	 * Sets wether the component is selected or not
	 * @param selected
	 */
	public void setSelected(boolean selected);
	
	/**
	 * Sets wether the component is expanded or not
	 */
	public void setExpanded(boolean expanded);	
	
	/**
	 * Gets wether the component is expanded 
	 */
	public boolean getExpanded();	
}
