package uk.co.weltevik.minerva.guicomponents.questionnaire;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import uk.co.weltevik.minerva.guicomponents.util.ComboBoxFactory;
import uk.co.weltevik.minerva.model.questionnaire.Answer;
import uk.co.weltevik.minerva.model.questionnaire.AnswerNotFoundException;
import uk.co.weltevik.minerva.model.questionnaire.Question;
import uk.co.weltevik.minerva.model.questionnaire.QuestionEvent;
import uk.co.weltevik.minerva.model.questionnaire.QuestionListener;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.ObservationNotDirectException;
import uk.co.weltevik.minerva.model.scenario.ObservationNotInitialisedException;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.model.scenario.ScenarioEvent;
import uk.co.weltevik.minerva.model.scenario.ScenarioListener;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.NameDescription;

/**
 * Panel that shows one question's answer for a single scenario, as a combo box of states or a text
 * field for numeric and expression answers. It listens to the scenario so the display follows
 * observations added or removed elsewhere.
 */
public class AnswerSetControlGC extends JPanel implements QuestionListener, ScenarioListener{
			    
    JComboBox jComboBoxAnswers;
    JTextField jTextFieldNumericAnswer = new JTextField();
    
    private Question question = null;

    private Scenario scenario = null;
    private Observation observation = null;
        
    /**
     * Only ANSWER_MODE_NUMERIC, ANSWER_MODE_EXPRESSION_VARIABLE and ANSWER_MODE_BYSTATE show a
     * component; any other value, including ANSWER_MODE_UNANSWERABLE, hides both.
     */
    public static final int ANSWER_MODE_NUMERIC = 1;
    public static final int ANSWER_MODE_BYSTATE = 2;
    public static final int ANSWER_MODE_UNANSWERABLE = 0;
    public static final int ANSWER_MODE_EXPRESSION_VARIABLE = 3;

    private boolean isTransparent=false;

    private Font font = new Font("Dialog", Font.BOLD, 10);
    private Color backgroundColor = Color.white;
    private Color foregroundColor = Color.blue;

    // Default answer mode is by state
    private int answerMode = ANSWER_MODE_BYSTATE;
    
    // Suppresses selection event
    private boolean doIetmStateChangedEvent = true;

    /**
     * If this variable is true then only integer values are allowed in the 
     * answers
     */
     private boolean integerValuesOnly = false;
     
     /** Identifier and number of states of the executive node at the time
      *  this control was created; passed on to the observations it creates. */
     private String uniqueExNodeIdWhenCreated = "";
     /**
      * Zero and the empty identifier are what the single-argument constructor leaves in place.
      */
     private int numExNodeStatesWhenCreated = 0;

    // Handles the user selecting an item in the combo box
    private ItemListener itemListener = new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
            jComboBoxAnswers_itemStateChanged(e);
        }
    };
    
    /**
     * Create a new control for a question
     * @param question Question to be modelled.
     */
    public AnswerSetControlGC(Question question) {
        // A failure while building the components is only printed, so the panel can be left partly
        // built.
        try {            
            this.question = question;              
            jbInit();
        }
        catch (Exception ex) {
            ex.printStackTrace(Environment.err());
        }
    }
     /**
      * Create a new control for a question using a parent exec node
      * @param question Question to be modelled.
     * @param uniqueExNodeIdWhenCreated
     * @param numExNodeStatesWhenCreated
     */
    public AnswerSetControlGC(Question question, String uniqueExNodeIdWhenCreated, int numExNodeStatesWhenCreated) {
         // The delegated constructor runs jbInit first, so these two values are not yet set while
         // the combo box is populated.
         this(question);
         this.uniqueExNodeIdWhenCreated = uniqueExNodeIdWhenCreated;
         this.numExNodeStatesWhenCreated = numExNodeStatesWhenCreated;
    }          

    /**
     * The combo box comes from a shared factory and goes back to it in destroy. Because
     * populateStateComboBox calls question.getAnswers(), the question must not be null here.
     */
    void jbInit() throws Exception {
    	// Get the ComboBoxFactory
        ComboBoxFactory cbFactory = ComboBoxFactory.getInstance();
        // Get the combobox from the factory
        jComboBoxAnswers = cbFactory.getJComboBox();        	

        // Set this to be opaque
        this.setOpaque(true);
        setBackground(backgroundColor);
        
        // Set to use a null layout
        setLayout(null);

        // Both components sit at the same origin under the null layout, and setAnswerMode decides
        // which one is visible.
        add(jTextFieldNumericAnswer);
        jTextFieldNumericAnswer.setBackground(backgroundColor);        
        jTextFieldNumericAnswer.setBorder(BorderFactory.createLineBorder(new Color(200,200,200)));
        jTextFieldNumericAnswer.setOpaque(!isTransparent);
        jTextFieldNumericAnswer.setFont(font);
        jTextFieldNumericAnswer.setForeground(foregroundColor);
		jTextFieldNumericAnswer.setEditable(true);
        jTextFieldNumericAnswer.setText("");
                        
		add(jComboBoxAnswers);
        jComboBoxAnswers.setBackground(backgroundColor);               
        jComboBoxAnswers.setForeground(foregroundColor);        
        jComboBoxAnswers.setBorder(BorderFactory.createLineBorder(new Color(200,200,200)));
        jComboBoxAnswers.setOpaque(!isTransparent);
        jComboBoxAnswers.setFont(font);
		// Populate the combobox             
        populateStateComboBox();  
        // Show the combo box by default
        setAnswerMode(AnswerSetControlGC.ANSWER_MODE_BYSTATE); 
        // Handle user selects item
        jComboBoxAnswers.addItemListener(itemListener);
        
        jTextFieldNumericAnswer.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent fe) {
                jTextFieldNumericAnswer_focusLost(fe);
            }
        });        
        this.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                this_componentResized(e);
            }

        });            
    }    
    
    /**
     * Resizes components to fill the constraints of the object
     */
    public void resizeContents() {
        // Apply to contents
        jComboBoxAnswers.reshape(0, 0, getWidth(),    getHeight());
        jTextFieldNumericAnswer.reshape(0, 0, getWidth(),    getHeight());
    }    
    
     /**
     * Set the scenario for which all answers should be respected
     * @param scenario
     */
    public void setScenario(Scenario scenario){
    	// The flag is set back to true only on the normal path. If one of the caught exceptions is
    	// thrown, selection events stay suppressed until something else re-enables them.
    	try{
            boolean obsFound = false;
            // We don't want itemStateChanged events to fire when initialising scenario
            doIetmStateChangedEvent = false;
            // First of all remove an associated observation
            observation = null;
            // Set the new scenario as a listener and remove the existing scenario listener
            if(this.scenario != null)
                this.scenario.removeScenarioListener(this);             
            // The old observation is cleared and this listener is moved to the new scenario before
            // its observations are searched.
            this.scenario = scenario;
            
            // If the scenario is not null then show any answer it holds for this question
            if(scenario != null){
                // Add this as a listener to the new scenario
                this.scenario.addScenarioListenerPrimary(this);     
                // Look for any observations of this question in the scenario    
                List observations = scenario.getObservations();
                // Every relevant observation is applied in order, so when several match, the last
                // one determines what is shown.
                Iterator iter = observations.iterator();
                while(iter.hasNext()){
                    Observation obs = (Observation)iter.next();
                    if(question.isObservationIsReleventToThisQuestion(obs)){
                        observation = obs;
                        obsFound = true;
                        if(observation.getUserEnteredAnswerMapping() == Observation.OBSERVATION_TYPE_NUMERIC || 
                                observation.getUserEnteredAnswerMapping() == Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE){
                           jTextFieldNumericAnswer.setText(observation.getUserEnteredAnswer());
                           // Backgroud colour is a fixed value for an integer observation
                           jTextFieldNumericAnswer.setBackground(new Color(200,255,255));
                        }
                        else{
                            // We need to find the direct observation
                            if(observation.isDirectObservation()){
                                // The observation's state id is mapped back to an Answer, and the
                                // combo box is matched by that answer's short description.
                                int stateId = observation.getDirectObservation();
                                Answer selanswer = question.getAnswerByConnExtendedStateId(stateId);
                                jComboBoxAnswers.setSelectedItem(selanswer.getName().getShortDescription());
                                // Get the index of this state to change the colour
                                double colourVariation = 100/question.getAnswers().size(); //Assume size less than 100!!!
                                float actualColour = (int)(question.getAnswers().indexOf(selanswer) * colourVariation);                                
                                jComboBoxAnswers.setBackground(Color.getHSBColor(actualColour/300, 0.3f, 1f));
                                jComboBoxAnswers.setForeground(Color.blue);                                
                                jTextFieldNumericAnswer.setBackground(Color.getHSBColor(actualColour/300, 0.3f, 1f));
                                jTextFieldNumericAnswer.setForeground(Color.blue);                                
                            }
                            else{
                                // Any observation that is neither numeric, an expression, nor
                                // direct is shown as the fixed "Soft Evidence" entry.
                                jComboBoxAnswers.setSelectedItem("Soft Evidence");
                                jComboBoxAnswers.setBackground(new Color(200,255,255));
                            }
                        }                                    
                    }
                }   
            }
            
            // When nothing matches, including when the scenario is null, the display is reset to
            // "No Answer" and the default colours.
            if(obsFound == false){
                jComboBoxAnswers.setSelectedItem("No Answer");
                jTextFieldNumericAnswer.setText("");
                // Set the observation to null
                observation = null;
                jComboBoxAnswers.setBackground(backgroundColor);               
                jComboBoxAnswers.setForeground(foregroundColor);                
                jTextFieldNumericAnswer.setBackground(backgroundColor);
                jTextFieldNumericAnswer.setForeground(foregroundColor);                 
            }
            doIetmStateChangedEvent = true;
        }
     
        catch(AnswerNotFoundException qex){
            // TO DO - handle this error properly!
            qex.printStackTrace(Environment.err());                
        }
        catch(ObservationNotInitialisedException sex){
            // TO DO - handle this error properly!
            sex.printStackTrace(Environment.err());                        
        }
        catch(ObservationNotDirectException sex){
            // TO DO - handle this error properly!
            sex.printStackTrace(Environment.err());                        
        }    
    }    
    
    /**
     * Get the scenario for which all answers should be respected
     */    
    public Scenario getScenario(){
        return this.scenario;
    }
    
    /**
     * Gets the question associated with this control.
     * @return Returns the question.
     */
    public Question getQuestion() {
        return question;
    }
    
    /**
     * Sets the question associated with this control.
     * @param question The question to set.
     */
    public void setQuestion(Question question) {
        // Changing the question rebuilds the combo items and then reapplies the current scenario
        // so the selection matches the new answers.
        this.question = question;
        // Repopulate the state comboBox without firing selection events
        doIetmStateChangedEvent = false;
        populateStateComboBox();
        doIetmStateChangedEvent = true;
        // Apply the scenario settings again
        setScenario(scenario);   
    } 
    
    /**
     * Set the answer mode of this control.  Options here are the class constants
     * ANSWER_MODE_NUMERIC, ANSWER_MODE_BYSTATE, ANSWER_MODE_EXPRESSION_VARIABLE
     * and ANSWER_MODE_UNANSWERABLE
     * @param newAnswerMode
     */
    public void setAnswerMode(int newAnswerMode){
        // Both components are hidden first, so at most one is visible afterwards.
        answerMode = newAnswerMode;
        // Adjust the visibility
        jTextFieldNumericAnswer.setVisible(false);
        jComboBoxAnswers.setVisible(false);        

        if(newAnswerMode == ANSWER_MODE_NUMERIC ||
           newAnswerMode == ANSWER_MODE_EXPRESSION_VARIABLE)
            jTextFieldNumericAnswer.setVisible(true);                        
        if(newAnswerMode == ANSWER_MODE_BYSTATE)
             jComboBoxAnswers.setVisible(true);
    }   
    
    /**
     * Get the answer mode of this control.  Options here are the class constants
     * ANSWER_MODE_NUMERIC, ANSWER_MODE_BYSTATE, ANSWER_MODE_EXPRESSION_VARIABLE
     * and ANSWER_MODE_UNANSWERABLE
     */
    protected int getAnswerMode(){
        return this.answerMode;
    }    
    
    /**
     * @return Returns the doIetmStateChangedEvent.
     */
    protected boolean isDoIetmStateChangedEvent() {
        return doIetmStateChangedEvent;
    }   
    
    /**
     * @param doIetmStateChangedEvent The doIetmStateChangedEvent to set.
     */
    public void setDoIetmStateChangedEvent(boolean doIetmStateChangedEvent) {
        this.doIetmStateChangedEvent = doIetmStateChangedEvent;
    }
    
    /**
     * The first two entries are always "No Answer" at index 0 and "Soft Evidence" at index 1. The
     * item listener relies on index 0 meaning "No Answer".
     */
    private void populateStateComboBox(){
        jComboBoxAnswers.removeAllItems();
        // Add the "no answer" and "soft evidence" states always
        jComboBoxAnswers.addItem("No Answer");
        jComboBoxAnswers.addItem("Soft Evidence");
        
        List answers = question.getAnswers();
        Iterator iter = answers.iterator();
        while(iter.hasNext()){
            Answer answer = (Answer)iter.next();
            jComboBoxAnswers.addItem(answer.getName().getShortDescription());           
        }
    }       
    
     
   /**
     * Implemented as part of the QuestionListener interface; does nothing here
     */
    public void questionChanged(QuestionEvent qe){
    } 
    
    /**
    * Implemented as part of the QuestionListener interface; does nothing here
    */
   public void questionNameDescriptionChanged(QuestionEvent qe){}
   
  /**
   * Implemented as part of the QuestionListener interface; does nothing here
   */
  public void questionRecommendedAnswerModeChanged(QuestionEvent qe){
  }  
  
  public boolean isIntegerValuesOnly() {
    return integerValuesOnly;
}
  
  public void setIntegerValuesOnly(boolean integerValuesOnly) {
    this.integerValuesOnly = integerValuesOnly;
}
  
   
// Methods in implementation of ScenarioListener interface

    /**
     * @param se
     * @param obs
     * @param allowAutoPropagation
     */
    public void observationsAdded(ScenarioEvent se, List obs, boolean allowAutoPropagation) {
        // Selection events are muted while the display is updated from the scenario, so that
        // showing an observation does not add it again.
        doIetmStateChangedEvent = false;
        changeAnswerState(se, true);
        doIetmStateChangedEvent = true;
    }
    
    /**
     * @param se
     * @param obs
     * @param autopropagate
     */
    public void observationsRemoved(ScenarioEvent se, List obs, boolean autopropagate) {
        doIetmStateChangedEvent = false;
        changeAnswerState(se, false);
        doIetmStateChangedEvent = true;
    }

    /**
     * @param se
     * @param attribute
     */
    public void scenarioAttributeChanged(ScenarioEvent se, int attribute) {

    }   
    
    /**
    * Release resources and memory leaks
    *
    */
   public void destroy() {
       // Remove listeners
       if (scenario != null) {
           // Listeners are removed before the combo box is handed back, so a reused box does not
           // keep calling this panel.
           scenario.removeScenarioListener(this);
       }
       if (question != null) {
           question.removeQuestionListener(this);
       }
       // Remove all components
       this.removeAll();
       jComboBoxAnswers.removeItemListener(itemListener);
       // Return the ComboBox to the combo box factory
       ComboBoxFactory cbFactory = ComboBoxFactory.getInstance();
       // After this the fields are null, and any later call that touches the components throws.
       cbFactory.returnJComboBox(jComboBoxAnswers);              
       // Null the resources
       jComboBoxAnswers = null;
       jTextFieldNumericAnswer = null;
       cbFactory = null;
   }  
   
    /**
     * This applies only observations in the event that are relevant to this question. The selected
     * flag distinguishes an add from a remove.
     */
    private void changeAnswerState(ScenarioEvent se, boolean selected){
        try{
            List observations = se.getObservations();
            Iterator iter = observations.iterator();
            while(iter.hasNext()){
                Observation obs = (Observation)iter.next();
                if(question.isObservationIsReleventToThisQuestion(obs)){
                    observation = obs;
                    if(selected == true){
                        if(observation.getUserEnteredAnswerMapping() == Observation.OBSERVATION_TYPE_NUMERIC || 
                                observation.getUserEnteredAnswerMapping() == Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE){
                           jTextFieldNumericAnswer.setText(observation.getUserEnteredAnswer());
                           // Backgroud colour is a fixed value for an integer observation
                           jTextFieldNumericAnswer.setBackground(new Color(200,255,255));
                        }
                        else{//check if it is a direct observation
                            if(obs.isDirectObservation()){
                                int stateId = observation.getDirectObservation();
                                Answer selanswer = question.getAnswerByConnExtendedStateId(stateId);
                                jComboBoxAnswers.setSelectedItem(selanswer.getName().getShortDescription());
                                // Get the index of this state for the colour now
                                double colourVariation = 100/question.getAnswers().size(); //Assume size less than 100!!!
                                float actualColour = (int)(question.getAnswers().indexOf(selanswer) * colourVariation);                                
                                jComboBoxAnswers.setBackground(Color.getHSBColor(actualColour/300, 0.3f, 1f));
                                jComboBoxAnswers.setForeground(Color.blue);                                
                                jTextFieldNumericAnswer.setBackground(Color.getHSBColor(actualColour/300, 0.3f, 1f));
                                jTextFieldNumericAnswer.setForeground(Color.blue);                                
                            }
                            else{
                                jComboBoxAnswers.setSelectedItem("Soft Evidence");
                                jComboBoxAnswers.setBackground(new Color(200,255,255));
                            }

                        }                            
                    }
                    else{// Observation removed: reset to no answer
                            // On removal the display resets whatever kind of observation was
                            // removed.
                            jComboBoxAnswers.setSelectedItem("No Answer");
                            jTextFieldNumericAnswer.setText("");
                            jComboBoxAnswers.setBackground(backgroundColor);               
                            jComboBoxAnswers.setForeground(foregroundColor);                
                            jTextFieldNumericAnswer.setBackground(backgroundColor);
                            jTextFieldNumericAnswer.setForeground(foregroundColor);                 
                            observation = null;
                        }
                    }   
                }
            }
        catch(AnswerNotFoundException qex){
            // TO DO - handle this error properly!
            qex.printStackTrace(Environment.err());                
        }
        catch(ObservationNotInitialisedException sex){
            // TO DO - handle this error properly!
            sex.printStackTrace(Environment.err());                        
        }
        catch(ObservationNotDirectException sex){
            // TO DO - handle this error properly!
            sex.printStackTrace(Environment.err());                        
        }          
    }    
   
    
     /**
     * Adds or removes the observation for the given answer in the scenario
     * @param answer
     * @param selected
     */
    public void answerStateChanged(Answer answer, boolean selected){
        if(selected){
            // The new observation carries a single data point with weight 1.0 on the chosen
            // answer's state.
            DataSet ds = new DataSet(new NameDescription("", ""), question.getConnExtendedNodeId());
            ds.addDataPoint(new DataPoint(answer.getName().getShortDescription(), 1.0, answer.getConnExtendedStateId()));
            observation  = new Observation(question.getConnExtendedBNId(), question.getConnExtendedNodeId(), 0, ds, 0, "", uniqueExNodeIdWhenCreated, numExNodeStatesWhenCreated);
            if(answerMode == ANSWER_MODE_EXPRESSION_VARIABLE){
                observation.setUserEnteredAnswerMapping(Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE);
                observation.setExpressionVariableName(question.getExpressionVariableName());
            }   
            // Add the evidence to the scenario
            scenario.addObservation(observation, true);
        }
        else{
              // When deselecting, every observation on this question's node is removed, passing
              // the expression-variable type as the filter.
              scenario.removeObservationsForNode(question.getConnExtendedBNId(), question.getConnExtendedNodeId(), new int[]{Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE}, true);
        }
            
    }        

  /**
   * Selecting "Soft Evidence" at index 1 matches no answer name, so it changes nothing.
   */
  void jComboBoxAnswers_itemStateChanged(ItemEvent e) {        
    // A secondary check is needed here because sometimes it is possible for this event
    // to be fired even when the doIetmStateChangedEvent has be set to false
    if(e.getStateChange() == ItemEvent.SELECTED && doIetmStateChangedEvent == true){
        // This option is "No Answer"
        if(jComboBoxAnswers.getSelectedIndex() == 0){
            answerStateChanged(new Answer(), false);  
        }
        else{
            Iterator iter = question.getAnswers().iterator();
            // Look for the answer to the selected answer
            while(iter.hasNext()){
                Answer selectedAnswer = (Answer)iter.next();
                // This compares references with ==, not string equality, so it matches only when
                // the combo item is the same String object that getShortDescription returned.
                if(selectedAnswer.getName().getShortDescription() == jComboBoxAnswers.getSelectedItem()){
                    // The flag is muted around the add so that the listener's refresh of the combo
                    // box does not trigger another add.
                    doIetmStateChangedEvent = false;
                    answerStateChanged(selectedAnswer, true);
                    doIetmStateChangedEvent = true;
                }
            }
        }
    }
  }
  private void jTextFieldNumericAnswer_focusLost(FocusEvent fe) {
        JTextField tf = (JTextField)fe.getSource();          
   		String text = tf.getText().trim();
		int originalTextLength = text.length();		    
        // When removeChars leaves the text empty but the user had typed something, the entry is
        // reported as invalid and any existing observation is removed.
        text = TextHelper.removeChars(text);
        tf.setText(text);
        int home = tf.getCaretPosition();
        tf.setCaretPosition(home);
		if(text.equalsIgnoreCase("")){
	        removeObservation();
		    if(originalTextLength != 0){
		            JOptionPane.showMessageDialog(null, "The observation entered is invalid.", "Invalid Observation", JOptionPane.ERROR_MESSAGE);
		    }    			
			return;
		}
		if(integerValuesOnly){
			// Decimals are truncated toward zero, for example 3.9 becomes 3 and -2.7 becomes -2.
			// Text that does not parse throws NumberFormatException here.
			int i = (int)Double.parseDouble(text);
			text = new Integer(i).toString();
			tf.setText(text);
		}
        // A new observation is added only when the text differs from the current observation's, so
        // losing focus without an edit adds nothing.
        if(observation == null || !observation.getUserEnteredAnswer().equals(text)){
            DataSet ds = new DataSet(new NameDescription("", ""), question.getConnExtendedNodeId());
            Observation newObservation  = new Observation(question.getConnExtendedBNId(), question.getConnExtendedNodeId(), 0, ds, Observation.OBSERVATION_TYPE_NUMERIC, text, uniqueExNodeIdWhenCreated, numExNodeStatesWhenCreated);
            
            // Always set the newObservation as an expression variable if it is 
            // set as an expression variable to the question (answering mode 3)
            if(question.getRecommendedAnsweringMode() == 3){
                newObservation.setUserEnteredAnswerMapping(Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE);
                newObservation.setExpressionVariableName(question.getExpressionVariableName());
            }          
            scenario.addObservation(newObservation, true);
        }
  }
  
  void this_componentResized(ComponentEvent e) {
    this.resizeContents();
  } 
  
  /**
   * A scenario must be set whenever an observation is held.
   */
  private void removeObservation(){
	if(observation != null){
		scenario.removeObservation(observation, true);
		observation = null;
	}
  }

    /**
     * @return Foreground colour
     */
    public Color getForegroundColor(){
        return foregroundColor;
    }
    /**
     * Sets foreground colour
     */
    public void setForegroundColor(Color foregroundColor){
        this.foregroundColor = foregroundColor;
    }        

} // End class
