package uk.co.weltevik.minerva.model.scenario;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.Identifier;
import uk.co.weltevik.minerva.util.model.MinervaReadWriteException;
import uk.co.weltevik.minerva.util.model.Writable;

/**
 * Container class Used to store Scenario objects.
 */
public class ScenarioList implements Writable {

	public static double version = 1.0;
	private List scenarios = null;	//stores the scenarios present in this list


	/**
	 * Default constructor that initialises a new List scenariosList
	 */
	public ScenarioList() {
		this.scenarios = new ArrayList();
	}



	/**
	 * This constructor allows you to pass it a list of scenarios that only 
	 * allows scenario objects to be added or retrieved. If the scenario
	 * is already in the list, then it is not re-added.
	 * 
	 * @param scenarios A list of Scenario Objects
	 */
	public ScenarioList(List scenarios) {
		this();
		if(scenarios != null){
			for(int i=0; i<scenarios.size(); i++) {
				Scenario scenario = (Scenario)scenarios.get(i);	//extract the scenario at selected index
				this.addScenario(scenario); //add it to this list
			}
		}
		
	}
	
	


	/**
	 * Adds the passed scenario to the list.
	 * 
	 * Does not allow two scenarios with the same id to exist in a list;
	 * a scenario whose id clashes is given a new id.
	 * If this scenario is already in the list, then it is not re-added.
	 *
	 * @param scenario A Scenario Objects
	 */
	public void addScenario(Scenario scenario) {
		// Membership uses the list's contains, i.e. Scenario equality, so the same object is never
		// added twice; a distinct object with a clashing id is renumbered instead.
		if(scenarios.contains(scenario)){
			return;
		}
		// The clash check runs against every stored scenario, and setId may be called more than
		// once if several share the id; the id taken is whatever Identifier reports as next free
		// for the current list.
		for(int i=0; i<scenarios.size(); i++){
			int id = scenario.getId();
			Scenario scenario2 = (Scenario)scenarios.get(i);
			if(scenario2.getId()== id){
				//another scenario already has this id - so give this one a new unique id instead
				//NB Identifier is the class that controls the next available id
				int nextId = Identifier.getNextAvailableId(scenarios);
				scenario.setId(nextId);
			}
		}		
		scenarios.add(scenario);
	}



	/**
	 * Removes the scenario with the passed ID from the ScenarioList list.
	 * 
	 * @param	scenarioId	The id of the scenario to retrieve and remove;
	 * @return	The <code>Scenario</code> object that was removed from
	 * 			the ScenarioList list
	 * @throws	ScenarioNotFoundException thrown if this scenario is not in this Scenario list
	 */
	public Scenario removeScenario(int scenarioId) throws ScenarioNotFoundException {
		//get the scenario with the id
		Scenario scenario = this.getScenario(scenarioId);
		// If no scenario has the id, getScenario throws before anything is removed, so
		// ScenarioNotFoundException comes only from this overload.
		return removeScenario(scenario);	//re-use code in the method below		
	}


	/**
	 * Removes the scenario the User has selected from the ScenarioList list.
	 * 
	 * @param	scenario	The scenario to remove
	 * @return	Scenario	The passed <code>Scenario</code> object, whether or not
	 * 			it was in the ScenarioList list
	 */
	public Scenario removeScenario(Scenario scenario) throws ScenarioNotFoundException {
		//check if the scenario exists in the list
		if(scenarios.contains(scenario)){
			scenarios.remove(scenario);	//remove the Scenario from this list
			return scenario;	//return the removed scenario	
		}
		// Not finding the scenario is not an error here; the argument is returned unchanged and
		// the list is left as it was.
		return scenario;
	}





	/**
	 * This method is used to remove all the Observation objects that
	 * are for the passed connected extended node.
	 * @param connExtendedBNID The ID of the extended BN to which the connected extended node belongs.
	 * @param connExtendedNodeID The ID of the connected extended node which the observations are for.
	 */
	public void removeObservationsForNode(int connExtendedBNID, int connExtendedNodeID) {
		Scenario s = null;
		for(int i=0; i<scenarios.size();i++){
			s = (Scenario)scenarios.get(i);
			s.removeObservationsForNode(connExtendedBNID, connExtendedNodeID, new int[] {}, true);
		}
	}
	
    
	    /**
	     * This method is used to remove all the Observation objects that
	     * are contained within the passed extendedBN
	     * @param exBN The extended BN containing the observations to remove
	     */
	    public void removeObservationsForExtendedBN(ExtendedBN exBN) {
	        Scenario s = null;
	        for(int i=0; i<scenarios.size();i++){
	            s = (Scenario)scenarios.get(i);
	            s.removeObservationsForExtendedBN(exBN.getId());
	        }
	    
	    }


	public void removeNonNumericObservationsForNode(int connExtendedBNID, int connExtendedNodeID) {
		Scenario s = null;
		for(int i=0; i<scenarios.size();i++){
			s = (Scenario)scenarios.get(i);
			// Passes two observation types to the scenario's removal call, unlike
			// removeObservationsForNode, which passes an empty type array.
			s.removeObservationsForNode(	connExtendedBNID, 
				connExtendedNodeID, 
				new int[] {
						Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE, 
						Observation.OBSERVATION_TYPE_NUMERIC}, 
				true);
		}
	}



	public void removeObservationsForNodeWithParameter(	int connExtendedBNID, int connExtendedNodeID, String parameterName) {
		Scenario s = null;
		for(int i=0; i<scenarios.size();i++){
			s = (Scenario)scenarios.get(i);
			s.removeObservationsForNodeExpression(connExtendedBNID, connExtendedNodeID, parameterName);
		}
	}




	/**
	 * Removes all Scenario objects from this list
	 */
	public void removeAllScenarios() {
		// Each pass removes the element at index 0 (the decrement cancels the increment, so i
		// stays 0) until the list is empty; an empty list skips the loop at once.
		for(int i=0; i<scenarios.size(); i--,i++){	//the i-- cancels the increment, so the first scenario is removed each time
			Scenario scenario = (Scenario)scenarios.get(i);
			scenarios.remove(scenario);
		}
	}


	public void updateParameterExpressionName(int extendedBNID,
			int extendedNodeID, String oldName, String newName) {
		Scenario s = null;
		for(int i=0; i<scenarios.size(); i++) {
			s = (Scenario)scenarios.get(i);
			s.updateExpressionParameterName(extendedBNID, extendedNodeID, oldName, newName);
		}		
	}



	/**
	 * Obtains the Scenario from the ScenarioList list with the passed ID
	 * 
	 * @param ScenarioId The id of the Scenario which is sought
	 * @return The Scenario whose ID matches the passed parameter
	 * @throws ScenarioNotFoundException thrown if no scenario has the passed ID
	 */
	public Scenario getScenario(int ScenarioId) throws ScenarioNotFoundException {
		for(int i=0; i<scenarios.size();i++){
			Scenario scenario = (Scenario)scenarios.get(i);
			if(scenario.getId() == ScenarioId){
				return scenario;
			}
		}
		throw new ScenarioNotFoundException("The scenario with ID " + ScenarioId+ " was not found.");
	}
	
	/**
	 * Obtains the scenario from the ScenarioList at position index
	 * of the ScenarioList
	 *
	 * This is designed to be used in a GUI style environment.
	 * For example, from a combo box menu.
	 * 
	 * @param index The position of the scenario in the list box
	 * @return The Scenario in the passed index position
	 */
	public Scenario getScenarioAtIndex(int index) {
		// Out-of-range indexes are clamped to the nearest end, so -3 gives the first scenario and
		// 10 on a three-item list gives the third; the clamp runs before the empty check, so on an
		// empty list index becomes -1 but is never used.
		if(index < 0){
			index  = 0;
		}else if(index >= scenarios.size()){
			index = (scenarios.size()-1);
		}
		if(scenarios.size() == 0){
			return null;
		}
		return (Scenario)scenarios.get(index);
	}
	
	public Scenario getScenarioWithName(String name) {
		if(scenarios.size() == 0){
			return null;
		}
		for(int i=0; i<scenarios.size(); i++){
			Scenario scenario = (Scenario)scenarios.get(i);
			// The first scenario in list order whose short description equals the name wins; later
			// duplicates are never returned, and a null name matches nothing.
			if(scenario.getName().getShortDescription().equals(name)){
				return scenario;
			}
		}
		return null;		
	}


    public Scenario getScenarioWithNameConnectedToExtendedBN(String name, ExtendedBN ebn) {
        if(scenarios.size() == 0){
            return null;
        }
        for(int i=0; i<scenarios.size(); i++){
            Scenario scenario = (Scenario)scenarios.get(i);
            if(scenario.getName().getShortDescription().equals(name)){
                int[] relevantExtendedBNIds = scenario.getRelevantExtendedBNIds();
                // Both the name and the connection to this extended BN must match; a same-named
                // scenario for another BN is skipped.
                if (GenericHelper.alreadyContains(ebn.getId(), relevantExtendedBNIds)){
                    return scenario;
                }
            }
        }
        return null;       
    }



	/**
	 * getter for all stored scenarios
	 * @return the list of stored scenarios
	 */
	public List getScenarios() {
		// Returns the live internal list, so changes by the caller bypass the id-clash handling in
		// addScenario.
		return scenarios;
	}
	

	

	/**
	 * Sets all the scenarios in this list to be the passed scenarios.
	 */
	public void setScenarios(List scenarios){
		// The old list is replaced rather than cleared, and each scenario goes through addScenario
		// so duplicates are dropped and id clashes renumbered.
		this.scenarios = new ArrayList();
		Scenario scenario = null;
		for(int i=0;i<scenarios.size(); i++){
			 scenario = (Scenario)scenarios.get(i);
			this.addScenario(scenario);
		}
		
	}




	public void resetAllScenarios() {
		for(int i=0; i<this.scenarios.size(); i++){
			((Scenario)scenarios.get(i)).clearAllObservations();
		}
	}


	/**
	 * Gets the number of scenarios in this scenario list
	 * @return The number of scenarios in this list as a double
	 */
	public double getNumberScenarios() {
		// Counted one by one but always equal to the list size, returned as a double.
		double numberScenarios = 0;
		for(int i=0; i<this.scenarios.size(); i++){
			numberScenarios++;
		}
		return numberScenarios;
	}

	public List getScenariosConnectedToExtendedBN(int exBNID) {
		List returnValue = new ArrayList();
		for(int i=0; i<this.scenarios.size(); i++){
			Scenario s = (Scenario)scenarios.get(i);
			int[] relevantExtendedBNIds = s.getRelevantExtendedBNIds();
			if (GenericHelper.alreadyContains(exBNID, relevantExtendedBNIds)){
				//the scenario is relevant to this extended BN so collect it
                returnValue.add(s);  
			}
		}
		return returnValue;
	}
	
	public List getObservationsConnectedToExtendedNode(int exnID){
		List obs = getAllObservations();
		List obsToReturn = new ArrayList();
		for(int i=0; i<obs.size(); i++){
			Observation ob = (Observation)obs.get(i);
			if(ob.getConnExtendedNodeId() == exnID){
				obsToReturn.add(ob);
			}
		}
		return obsToReturn;
	}	
	
	public List getObservationsButNotExpressionVariablesConnectedToExtendedNode(int exnID){
		List obs = getAllObservations();
		List obsToReturn = new ArrayList();
		for(int i=0; i<obs.size(); i++){
			Observation ob = (Observation)obs.get(i);
			// Keeps observations for the node except those whose answer mapping is the
			// expression-variable type.
			if(ob.getConnExtendedNodeId() == exnID && ob.getUserEnteredAnswerMapping() != Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE){
				obsToReturn.add(ob);
			}
		}
		return obsToReturn;
	}	
	
	public List getAllObservations(){
		List obs = new ArrayList();
		for(int i=0; i<scenarios.size(); i++){
			Scenario s = (Scenario)scenarios.get(i);
			obs.addAll(s.getObservations());
		}
		return obs;
	}



	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.util.model.Writable#writeXML(org.dom4j.Element)
	 */
	@Override
	public void writeXML(Element parentElement) {
		Element scenarioListElement = XMLUtilities.createElement(parentElement, "scenario_list", "");
		scenarioListElement.addAttribute("class", getClass().getName());
		scenarioListElement.addAttribute("version", ""+version);
		Iterator<Scenario> itr = this.scenarios.iterator();
		while (itr.hasNext()) {
			Scenario scenario = itr.next();
			scenario.writeXML(scenarioListElement);
		}
	}
	
	
	/**
	 * Writes this scenario list to string form - useful for storage in file.
	 *<br><br>
	 * To read the scenario list from file, the read method must be used.
	 * You do not have to care about the order in which scenario list are read
	 * from file. You can create a blank scenariolist and then use the read(..)
	 * list to populate it.
	 * 
	 * @return A list of strings which can BE USED to re-construct this scenario list
	 * at a later point in time.
	 * @see ScenarioList#read(List, int)
	 */
	@Override
	public List write() throws MinervaReadWriteException {
		List objects = new ArrayList();
		
		StringBuffer fields = new StringBuffer();
		
		fields.append(this.getClass().getName()).append("~");
		// The line layout is class~version~count; read relies on this order and on the count to
		// know how many scenario blocks follow.
		fields.append(version).append("~");
		
		//next field is the number of scenarios
		fields.append(this.scenarios.size());
		
		objects.add(fields.toString());
		
		
		for(int i=0; i<this.scenarios.size(); i++){
			Scenario s = (Scenario)scenarios.get(i);
			objects.addAll(s.write());		//use the scenario to write to string
		}
		
		return objects;
	}
	
	
	/**
	 * Initialises this scenario list object by using the information
	 * from the passed scenario list.
	 * @param parentElement
	 * @throws Exception thrown if a class mismatch occurs between this object and the stored object
	 */
	@Override
	public void readXML(Element parentElement) throws Exception {
		Element scenarioListElement = XMLUtilities.getSingleNodeElement(parentElement, "scenario_list");
		String classType = XMLUtilities.getStringAttributeValue(scenarioListElement, "class");
		GenericHelper.checkForClassMismatch(classType, this.getClass().getName());
		List scenarioElements = XMLUtilities.getNodeSubList(scenarioListElement, "scenario");
		Element scenarioElement = null;
		for(int i=0; i<scenarioElements.size(); i++){
			scenarioElement = (Element)scenarioElements.get(i);
			Scenario scenario = new Scenario();
			scenario.readXML(scenarioElement);
			// Read scenarios are appended directly, bypassing addScenario, so ids are not checked
			// against scenarios already in this list.
			this.scenarios.add(scenario);
		}
	}


	/**
	 * Initialises this scenario list using the passed list of strings
	 * @param strings The list of strings which once contained this scenario
	 * @param currentLineNumber The index of the strings list that this scenario list
	 * should be found at.
	 * @return The index of the strings list to look at next
	 */
	@Override
	public int read(List strings, int currentLineNumber) throws MinervaReadWriteException {
		try{
			String fields = (String)strings.get(currentLineNumber);
			
			StringTokenizer st = new StringTokenizer(fields, "~");
				//first set the class used to create the object
			GenericHelper.checkForClassMismatch(st.nextToken(), this.getClass().getName());
			//set the version
			st.nextToken();		//do nothing with this as yet
			// The version token is consumed but not checked; only the class name is validated.
			int numScenarios = Integer.parseInt(st.nextToken());	//retrieve the number of scenarios
			currentLineNumber++;	//move onto the next object
			
			for(int i=0; i<numScenarios; i++){
				Scenario s = new Scenario();
				//initialise the scenario with the string representation of this scenario
				currentLineNumber = s.read(strings, currentLineNumber);
				
				scenarios.add(s);		//add this newly read scenario to this list
			}
			
			//return the position of the next object within the strings list
			return currentLineNumber;	
		}catch(Exception e){
			// Any failure, including a missing token or a bad count, is reported with the
			// one-based header line index plus the cause.
			throw new MinervaReadWriteException(
					"Problem reading ScenarioList at line "
							+ (currentLineNumber + 1), e);
		}
	}



	//getters and setters
	@Override
	public double getVersion() {
		return version;
	}



	@Override
	public void setVersion(double version) {
		// Writes the static field, so it changes the version for every ScenarioList instance.
		ScenarioList.version = version;
	}








}
