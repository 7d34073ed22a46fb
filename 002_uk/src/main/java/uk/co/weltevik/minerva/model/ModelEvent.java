package uk.co.weltevik.minerva.model;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * An event that records all the event types as static integers. The event types
 * are used mainly by the model and are detected by all ModelListener classes that have
 * been set.
 * <p>
 * See {@link Model} and {@link ModelListener}.
 * </p>
 */
public class ModelEvent extends EventObject {

  /**
   * A list of any change events
   */
  private List eventAttributes = new ArrayList();

  /**
   * The type of event that fired the event
   */
  int eventType = -1;

  /**
   * The EventType set when models are merged
   */
  public static int MODELS_MERGED = 0;

  /**
   * The EventType of the Message passing links changing
   */
  public static int MESSAGE_PASSING_LINKS_CHANGED = 1;

  /**
   * The EventType set when extended BNs are added
   */
  public static int EXTENDEDBNS_ADDED = 2;

  /**
   * The EventType set when extended BNs are removed
   */
  public static int EXTENDEDBNS_REMOVED = 3;

  /**
   * The EventType set when questionnaires are added
   */
  public static int QUESTIONNAIRES_ADDED = 4;

  /**
   * The EventType set when a questionnaire is deleted
   */
  public static int QUESTIONNAIRE_REMOVED = 5;

  /**
   * The EventType set when scenarios are added.
   */
  public static int SCENARIOS_ADDED = 6;
  
  /**
   * The EventType set when scenarios are removed.
   */
  public static int SCENARIOS_REMOVED = 7;

  /** The EventType set when an extended BNs name is changed */
  public static int EXTENDEDBN_NAME_CHANGED = 8;

  /** The EventType set for bulk replacement of extended BNs */
  public static int EXTENDEDBNS_REPLACED = 9;

  /** The EventType set for bulk replacement of QuestionnaireLists */
  public static int QUESTIONNAIRES_REPLACED = 10;

  /** The EventType set for bulk replacement of ScenarioLists */
  public static int SCENARIOS_REPLACED = 11;

  /** This EventType is fired after a question (with no accompanying observation) is added */
  public static int QUESTIONS_ADDED = 12;

  /** The EventType set when extended nodes are added */
  public static int EXTENDED_NODE_ADDED = 13;

  /** The EventType set when Observations are added */
  public static int OBSERVATION_ADDED = 14;

  /** The EventType set when an observation is removed */
  public static int OBSERVATION_REMOVED = 15;

  /** The EventType set when a question is removed */
  public static int QUESTION_REMOVED = 16;

  /** The Event type set when extended nodes are deleted */
  public static int EXTENDED_NODES_DELETED = 17;

  /** The event type set when extended nodes are replaced */
  public static int EXTENDED_NODE_REPLACED = 18;

  /** The EventType set when a scenario attribute changes */
  public static int SCENARIO_ATTRIBUTE_CHANGED = 19;

  /** The EventType set when extended node attributes change  */
  public static int EXTENDEDNODE_ATTRIBUTE_CHANGED = 20;

  /** The EventType set when extended nodes are cloned */
  public static int EXTENDEDNODE_CLONED = 21;

  /** The EventType for scenarios being imported */
  public static int SCENARIOS_IMPORTED= 22;

  /** The EventType for when a variable is added or replaced */
  public static int VARIABLE_ADDED=23;

  /** The EventType  for when a variable is removed */
  public static int VARIABLE_REMOVED=24;

  /** For when a question is to be assessed against the latest observations */
  public static int QUESTION_ATTRIBUTE_CHANGED =25;

  /**
   * The numeric values are what listeners compare against, so changing any of them breaks every
   * listener that tests for that constant.
   */
  public static int QUESTIONNAIRE_NAME_CHANGED=26;

  public static int MODIFICATION_LOGS_CHANGED=27;
     
  public static int EXTENDEDNODE_REMOVED=28;

  public static int CONVERGENCE_THRESHOLD_CHANGED = 29;
  
  public static int NODE_EDGE_ADDED=30;
  
  public static int STAT_SAMPLE_SIZE_CHANGED =31;
  public static int RANKED_SAMPLE_SIZE_CHANGED=32;
  public static int EVIDENCE_TOLERANCE_PERCENTAGE_CHANGED=33;
  public static int  NUM_ITERATIONS_CHANGED=34;
  public static int  SIMULATION_STATUS_CHANGED=35;
  public static int  NODE_ENTROPY_CONVERGENCE_CHANGED=36;
  /** an event when a node's NPT is changed programmatically (not through dialog)  **/
  public static int NODE_NPT_CHANGED=37;
  public static int ALL_NPTS_CHANGED=38;
  public static int NODE_TYPE_CHANGED=39;
  public static int NODE_STATES_CHANGED=40;
  public static int META_DATA_ITEMS_REMOVED=41;
  public static int VARIABLE_UPDATED = 42;
  public static int EXTENDEDEDGE_REMOVED=43;
  public static int EXTENDEDNODE_VISIBILITY_CHANGED=44;
  public static int INCONSISTENCY_DETECTED=45;
  public static int DISCRETIZE_TAILS=46;
  /**
   * These constants are public static but not final, so any code can reassign them. Event types
   * should be compared through the fields, never as literal numbers.
   */
  public static int SIM_LOGGING=47; 
  public static int EXTENDEDBN_LEARNT_FROM_DATA=48;
  public static int INPUT_NODE_STATUS_CHANGED=49;
  public static int NUM_THREADS_CHANGED=50;

  // -- here we record the text of any error and whether the error has been fixed.
  String errorText="";
  /**
   * The error constructor leaves eventType at -1, so error events match no event type.
   */
  boolean errorFixed = false;

  /** Constructor recording only the source model */
  public ModelEvent(Model model){
    super(model);
  }

  /** Use this constructor which permits only the event type */
  public ModelEvent(Model model, int eventType){
    this(model);
    this.eventType = eventType;
  }

  /** Use this constructor which records the event type and a list of event attributes */
  public ModelEvent(Model model, int eventType, List eventAttributes){
    this(model, eventType);
    // The list is stored as given, not copied, so the caller and the listeners share it.
    this.eventAttributes = eventAttributes;
  }

  /** Use this constructor which is intended to help a GUI log errors/potential errors */
  public ModelEvent(Model model, String errorText, boolean errorFixed){
    // This goes straight to super rather than this(model), and still keeps the default empty
    // attribute list.
    super(model);
    this.errorText = errorText;
    this.errorFixed = errorFixed;
  }

  public String getErrorText(){
    return errorText;
  }

  public boolean isErrorFixed(){
    return errorFixed;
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
