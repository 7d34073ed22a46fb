package uk.co.weltevik.minerva.model;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * A class to hold details of a ModelEvent.
 */
public class ModelEvent extends EventObject{
	
	/**
	 * Starts as an empty list, but setEventAttributes or the three-argument constructor can
	 * replace it with any list, including null.
	 */
	private List eventAttributes = new ArrayList();
	/**
	 * Stays -1 when the event is built from the model only, or through the error constructor, so
	 * it matches none of the type codes below.
	 */
	int eventType = -1;

	/**
	 * Text describing an error.
	 */
	String errorText = "";
	
	/**
	 * Specifies if the error has been fixed.
	 */
	boolean errorFixed = false;
	
	/**
	 * Type codes are public static and not final, so any code can reassign them. Listeners that
	 * compare against a reassigned code will see different values.
	 */
	public static int MODELS_MERGED = 0;
	
	public static int MESSAGE_PASSING_LINKS_CHANGED = 1; 
	public static int EXTENDEDBNS_ADDED = 2;  
	public static int EXTENDEDBNS_REMOVED = 3;  
	public static int QUESTIONNAIRES_ADDED = 4;
	public static int QUESTIONNAIRE_REMOVED = 5;
	public static int SCENARIOS_ADDED = 6;
	public static int SCENARIOS_REMOVED = 7;
	public static int EXTENDEDBN_NAME_CHANGED = 8;
	public static int EXTENDEDBNS_REPLACED = 9;
	public static int QUESTIONNAIRES_REPLACED = 10;
	public static int SCENARIOS_REPLACED = 11;
	public static int QUESTIONS_ADDED = 12;
	public static int EXTENDED_NODE_ADDED = 13;
	public static int OBSERVATION_ADDED = 14;
	public static int OBSERVATION_REMOVED = 15;
	public static int QUESTION_REMOVED = 16;
	public static int EXTENDED_NODES_DELETED = 17;
	public static int EXTENDED_NODE_REPLACED = 18;
	public static int SCENARIO_ATTRIBUTE_CHANGED = 19;
	public static int EXTENDEDNODE_ATTRIBUTE_CHANGED = 20;
	public static int EXTENDEDNODE_CLONED = 21;
	public static int SCENARIOS_IMPORTED = 22;
	public static int VARIABLE_ADDED = 23;
	public static int VARIABLE_REMOVED = 24;
	public static int QUESTION_ATTRIBUTE_CHANGED = 25;
	public static int QUESTIONNAIRE_NAME_CHANGED = 26;
	public static int MODIFICATION_LOGS_CHANGED = 27;
	public static int EXTENDEDNODE_REMOVED = 28;
	public static int CONVERGENCE_THRESHOLD_CHANGED = 29;
	public static int NODE_EDGE_ADDED = 30;
	public static int STAT_SAMPLE_SIZE_CHANGED = 31;
	public static int RANKED_SAMPLE_SIZE_CHANGED = 32;
	public static int EVIDENCE_TOLERANCE_PERCENTAGE_CHANGED = 33;
	public static int NUM_ITERATIONS_CHANGED = 34;
	public static int SIMULATION_STATUS_CHANGED = 35;
	public static int NODE_ENTROPY_CONVERGENCE_CHANGED = 36;
	public static int NODE_NPT_CHANGED = 37;
	public static int ALL_NPTS_CHANGED = 38;
	public static int NODE_TYPE_CHANGED = 39;
	public static int NODE_STATES_CHANGED = 40;
	public static int META_DATA_ITEMS_REMOVED = 41;
	public static int VARIABLE_UPDATED = 42;
	public static int EXTENDEDEDGE_REMOVED = 43;
	public static int EXTENDEDNODE_VISIBILITY_CHANGED = 44;
	/**
	 * The error constructor sets no type, so an error event keeps -1 rather than this code unless
	 * setEventType is called.
	 */
	public static int INCONSISTENCY_DETECTED = 45;
	public static int DISCRETIZE_TAILS = 46;
	public static int SIM_LOGGING = 47;
	public static int EXTENDEDBN_LEARNT_FROM_DATA = 48;
	public static int INPUT_NODE_STATUS_CHANGED = 49;

	/**
	 * Creates a generic ModelEvent.
	 * @param model
	 * model
	 */
	public ModelEvent(Model model){
		super(model);
	}
	
	/**
	 * Creates a ModelEvent of a specified type.
	 * @param model
	 * model
	 * @param eventType
	 * eventType
	 */
	public ModelEvent(Model model, int eventType){
		// Chaining keeps the source model and default attribute list, then adds the type.
		this(model);
		
		this.eventType = eventType;
	}
	
	/**
	 * Creates a ModelEvent of a specified type.
	 * @param model
	 * model
	 * @param eventType
	 * eventType
	 * @param eventAttributes
	 * eventAttributes
	 */
	public ModelEvent(Model model, int eventType, List eventAttributes){
		this(model, eventType);
		
		// The list is stored by reference, so later changes the caller makes to it show through
		// getEventAttributes.
		this.eventAttributes = eventAttributes;
	}
	
	/**
	 * Creates a ModelEvent of a type relating to the occurrence of an error. 
	 * @param model
	 * model
	 * @param errorText
	 * errorText
	 * @param errorFixed
	 * errorFixed
	 */
	public ModelEvent(Model model, String errorText, boolean errorFixed){
		// Does not chain to the typed constructor, so eventType stays -1 and the attribute list
		// stays empty.
		super(model);
		
		this.errorText = errorText;
		this.errorFixed = errorFixed;
	}
	
	/**
	 * Returns the error text.
	 * @return
	 * error text
	 */
	public String getErrorText(){
		return this.errorText;
	}
	
	/**
	 * Returns whether the error has been fixed.
	 * @return
	 * true or false
	 */
	public boolean isErrorFixed(){
		return this.errorFixed;
	}

	public int getEventType() {
		return eventType;
	}

	public void setEventType(int eventType) {
		this.eventType = eventType;
	}

	public List getEventAttributes() {
		return eventAttributes;
	}

	public void setEventAttributes(List eventAttributes) {
		this.eventAttributes = eventAttributes;
	}
}
