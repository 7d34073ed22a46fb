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
 * A custom GUI component to display and allow the user to 
 * input answer states. If the answer is numeric a text box will be used,
 * if the answer states a combobox are employed. This class extends the 
 * JPanel class.
 */
public class AnswerSetControlGC extends JPanel implements QuestionListener, ScenarioListener{

	// This is the combo box to display the current answer state
	JComboBox jComboBoxAnswers;
	// This is the text field to display a numeric answer
	JTextField  jTextFieldNumericAnswer = new JTextField();
	// This is the parent Question
	private Question question = null;
	// This is the Scenario that this component will observe.
	private Scenario scenario = null;
	// This is the Observation currently answering the Question.
	private Observation observation = null;
	/** Answer Mode used to display numeric keypad*/
	public static final int ANSWER_MODE_NUMERIC = 1;
	/** Answer Mode used to display a pick from Answer states combo box */
	public static final int ANSWER_MODE_BYSTATE = 2;
	/** Answer Mode used when question is un answerable*/
	public static final int ANSWER_MODE_UNANSWERABLE = 0;
	/** Answer Mode used when question is an expression variable*/
	public static final int ANSWER_MODE_EXPRESSION_VARIABLE = 3;
	// Transparent or not.
	private boolean isTransparent = false;
	// Default text font
	private Font font = new Font("Dialog", Font.BOLD, 10);
	private Color backgroundColor = Color.white;
	private Color foregroundColor = Color.blue;
	private int answerMode = ANSWER_MODE_BYSTATE;
	/* this variable is set to false if we don't fire an itemEvent once a question has been answered
	 * e.g. as a result of a scenario event */
	private boolean doIetmStateChangedEvent = true;
	
	private boolean integerValuesOnly = false;
	
	private String uniqueExNodeIdWhenCreated = "";
	
	private int numExNodeStatesWhenCreated = 0;

	private ItemListener itemListener = new ItemListener() {

                public void itemStateChanged(ItemEvent e) {
                        jComboBoxAnswers_itemStateChanged(e);
                }
        };
	/** 
	 * Create the component.
	 * 
	 * @param question the Question object this is associated with
	 */
	public AnswerSetControlGC(Question question) {
		// Exceptions from jbInit are printed and not rethrown, so a failed build can leave a
		// partly set up control.
		try {
			this.question = question;
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace(Environment.err());
		}
	}
	
	/** 
	 * Create the component.
	 * 
	 * @param question
	 * @param uniqueExNodeIdWhenCreated
	 * @param numExNodeStatesWhenCreated
	 */
	public AnswerSetControlGC(Question question, String uniqueExNodeIdWhenCreated, int numExNodeStatesWhenCreated) {
		this(question);
		// Set after jbInit has run. They are only read when an Observation is built, so that order
		// is enough.
		this.uniqueExNodeIdWhenCreated = uniqueExNodeIdWhenCreated;
		this.numExNodeStatesWhenCreated = numExNodeStatesWhenCreated;
	}
	
	void jbInit() throws Exception {
		// initially we create a combo box as this is enabled by default
		
		ComboBoxFactory cbFactory = ComboBoxFactory.getInstance();
		jComboBoxAnswers = cbFactory.getJComboBox(); 
		this.setOpaque(true);
		this.setBackground(backgroundColor);
		// Null layout: resizeContents sizes both children to fill the whole panel, and only one of
		// them is visible at a time.
		this.setLayout(null);
		this.add(jTextFieldNumericAnswer);
		jTextFieldNumericAnswer.setBackground(backgroundColor);
		jTextFieldNumericAnswer.setBorder(BorderFactory.createLineBorder(new Color(200,200,200)));
		jTextFieldNumericAnswer.setOpaque(!isTransparent);
		jTextFieldNumericAnswer.setFont(font);
		jTextFieldNumericAnswer.setForeground(foregroundColor);
		jTextFieldNumericAnswer.setEditable(true);
		jTextFieldNumericAnswer.setText("");
		this.add(jComboBoxAnswers);
		jComboBoxAnswers.setBackground(backgroundColor);
		jComboBoxAnswers.setForeground(foregroundColor);
		jComboBoxAnswers.setBorder(BorderFactory.createLineBorder(new Color(200,200,200)));
		jComboBoxAnswers.setOpaque(!isTransparent);
		jComboBoxAnswers.setFont(font);
		populateStateComboBox();
		setAnswerMode(ANSWER_MODE_BYSTATE);
		// Attached only after the items are filled in and the mode is set, so the first addItem,
		// which selects "No Answer", does not reach the handler.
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
	 * Re-layout combo box and text box in case contents have changed. 
	 */
	public void resizeContents() {
		jComboBoxAnswers.reshape(0, 0, this.getWidth(), this.getHeight());
		jTextFieldNumericAnswer.reshape(0, 0, this.getWidth(), this.getHeight());
		
	}
	
	/**
	 * Attach this object to listen to this Scenario object and get the observation if there is one. 
	 * @param scenario Scenario 
	 */
	public void setScenario(Scenario scenario) {
		try {
			boolean obsFound = false;
			// Item events are muted while the controls are synced to the scenario, so the
			// setSelectedItem calls below only show existing evidence and never add or remove
			// observations through jComboBoxAnswers_itemStateChanged.
			doIetmStateChangedEvent = false;
			observation = null;
			// The old scenario is unregistered first, so this control listens to at most one
			// scenario.
			if (this.scenario != null)
				this.scenario.removeScenarioListener(this);
			this.scenario = scenario;
			if (scenario != null) {
				this.scenario.addScenarioListenerPrimary(this);
				List observations2 = scenario.getObservations();
				Iterator iter = observations2.iterator();
				while (iter.hasNext()) {
					Observation obs = (Observation) iter.next();
					// check to see if the observation contains any information relevent to this question
					if ( question.isObservationIsReleventToThisQuestion(obs)) {
						// The loop does not stop at the first match, so when several observations
						// are relevant the last one decides what is shown.
						observation = obs;
						obsFound = true;
						
						// Numeric and expression-variable observations are shown as text in the
						// text field. All others are shown through the combo box.
						if ((observation.getUserEnteredAnswerMapping() == Observation.OBSERVATION_TYPE_NUMERIC) || (observation.getUserEnteredAnswerMapping() == Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE)) {
							jTextFieldNumericAnswer.setText(observation.getUserEnteredAnswer());
							jTextFieldNumericAnswer.setBackground(new Color(200,255,255));
						}
						else {
							// set the combo box to the correct value
							if (observation.isDirectObservation()) {
								int stateId = observation.getDirectObservation(); //  gets the extended state id
								// gets the answer for that state id
								Answer selanswer = question.getAnswerByConnExtendedStateId(stateId);
								// set the GUI state 
								jComboBoxAnswers.setSelectedItem(selanswer.getName().getShortDescription());
								// make the background and front colour the same as that of its state
								double colourVariation = 100 / question.getAnswers().size();
								// Hue steps are spread evenly over the answers. With 4 answers
								// colourVariation is 25.0, so the answer at index 2 gets 50;
								// dividing by 300 below gives hue 0.167. Hues stay under 1/3
								// because actualColour is under 100.
								float actualColour =  (int) (colourVariation * question.getAnswers().indexOf(selanswer));
								jComboBoxAnswers.setBackground(Color.getHSBColor(actualColour / 300, 0.3f, 1f));
								jComboBoxAnswers.setForeground(Color.blue);
								jTextFieldNumericAnswer.setBackground(Color.getHSBColor(actualColour / 300, 0.3f, 1f));
								jTextFieldNumericAnswer.setForeground(Color.blue);
							}
							else {
								// A relevant observation that is not direct cannot be tied to a
								// single answer, so the fixed "Soft Evidence" item is selected.
								jComboBoxAnswers.setSelectedItem("Soft Evidence");
								jComboBoxAnswers.setBackground(new Color(200,255,255));
							}                            
						}
					}
				}
			}
			// Reached with no relevant observation, or with a null scenario. Both controls go back
			// to "No Answer", empty text and the default colours.
			if (!obsFound) {
				jComboBoxAnswers.setSelectedItem("No Answer");
				jTextFieldNumericAnswer.setText("");
				observation = null;
				jComboBoxAnswers.setBackground(backgroundColor);
				jComboBoxAnswers.setForeground(foregroundColor);
				jTextFieldNumericAnswer.setBackground(backgroundColor);
				jTextFieldNumericAnswer.setForeground(foregroundColor);
			}
			// Item events are turned back on only after every control has been updated.
			doIetmStateChangedEvent = true;
		}
		catch (AnswerNotFoundException qex) {
			qex.printStackTrace(Environment.err());
		}
		catch (ObservationNotInitialisedException sex) {
			sex.printStackTrace(Environment.err());
		}
		catch (ObservationNotDirectException sex) {
			sex.printStackTrace(Environment.err());
		}
	}

	/**
	 * Return reference to Scenario  
	 * @return   Scenario 
	 */
	public Scenario getScenario() {
		return scenario;
	}
	
	/**
	 * Return reference to associated Question  
	 * @return   Question  Question
	 */
	public Question getQuestion() {
		return question;
	}
	/**
	 * Set the associated question and populate the combo box with the Question's answers  
	 * @param    question Question  Question
	 */
	public void setQuestion(Question question) {
		this.question = question;
		// Item events are muted while the combo is refilled, so the "No Answer" selection made by
		// the first addItem does not remove any observations.
		doIetmStateChangedEvent = false;
		populateStateComboBox();
		doIetmStateChangedEvent = true;
		// removeAllItems drops the selection, so the combo is synced again with the current
		// scenario.
		setScenario(this.scenario);
	}
	
	/**
	 * Set the correct field type to display, i.e. a combo box or a text field.  
	 * @param    newAnswerMode int i.e. ANSWER_MODE_BYSTATE (2) or ANSWER_MODE_NUMERIC (1)
	 */
	public void setAnswerMode(int newAnswerMode) {
		answerMode = newAnswerMode;
		// Both are hidden first, so at most one control shows. ANSWER_MODE_UNANSWERABLE or any
		// unknown mode leaves both hidden.
		jTextFieldNumericAnswer.setVisible(false);
		jComboBoxAnswers.setVisible(false);
		if (newAnswerMode == ANSWER_MODE_NUMERIC){
			jTextFieldNumericAnswer.setVisible(true);
		}
		if (answerMode == ANSWER_MODE_BYSTATE){
			jComboBoxAnswers.setVisible(true);
		}
		if (answerMode == ANSWER_MODE_EXPRESSION_VARIABLE){
			jTextFieldNumericAnswer.setVisible(true);
		}
	}
	
	/**
	 * Return the current answer mode.  
	 * @return  int i.e. ANSWER_MODE_BYSTATE (2) or ANSWER_MODE_NUMERIC (1)
	 */
	protected int getAnswerMode() {
		return this.answerMode;
	}

	/**
	 * Return the doIetmStateChangedEvent flag, this is set to true if we are firing an state changed event.  
	 * @return  boolean the doIetmStateChangedEvent flag
	 */
	protected boolean isDoIetmStateChangedEvent() {
		return doIetmStateChangedEvent;
	}
	/**
	 * Set the this.doIetmStateChangedEvent flag  
	 * @param doIetmStateChangedEvent
	 */
	public void setDoIetmStateChangedEvent(
		boolean doIetmStateChangedEvent) {
		this.doIetmStateChangedEvent = doIetmStateChangedEvent;
	}

	private void populateStateComboBox() {
		jComboBoxAnswers.removeAllItems();
		// The two fixed items always sit at index 0 and 1, so answers start at index 2. The item
		// handler relies on "No Answer" being at index 0.
		jComboBoxAnswers.addItem("No Answer");
		jComboBoxAnswers.addItem("Soft Evidence");
		List l = this.question.getAnswers();
		Iterator iter = l.iterator();
		while(iter.hasNext()) {
			Answer answer = (Answer) iter.next();
			jComboBoxAnswers.addItem(answer.getName().getShortDescription());
		}
	}

	public void questionNameDescriptionChanged(QuestionEvent qe) {
		// not implemented
		
	}

        public boolean isIntegerValuesOnly() {
                return integerValuesOnly;
        }

        public void setIntegerValuesOnly(boolean integerValuesOnly) {
                this.integerValuesOnly = integerValuesOnly;
        }

	public void observationsAdded(ScenarioEvent se, List obs, boolean allowAutoPropagation) {
		// Scenario events report observations that are already in the scenario. The flag stops the
		// item handler from sending them back as new answers.
		doIetmStateChangedEvent = false;
		changeAnswerState(se, true);
		doIetmStateChangedEvent = true;

	}

	public void observationsRemoved(ScenarioEvent se, List obs, boolean autopropagate) {
		doIetmStateChangedEvent = false;
		changeAnswerState(se, false);
		doIetmStateChangedEvent = true;
	}

	public void scenarioAttributeChanged(ScenarioEvent se, int attribute) {		
	}

	// The following methods and variables are exclusive to this class and it subclasses

	/**
	 * Destroy the Question using this widget and free up memory used. 
	 */
	public void destroy() {
		if (this.scenario != null){
			this.scenario.removeScenarioListener(this);
		}
		if (this.question != null){
			this.question.removeQuestionListener(this);
		}
		this.removeAll();
		// The listener is removed before the combo goes back to the factory, so a reused combo
		// does not call into this control. The control cannot be used after destroy.
		jComboBoxAnswers.removeItemListener(itemListener);
		ComboBoxFactory cbFactory = ComboBoxFactory.getInstance();
		cbFactory.returnJComboBox(jComboBoxAnswers);
		jComboBoxAnswers = null;
		jTextFieldNumericAnswer = null;
		cbFactory = null;;
	}
	
	
	/**
	 * When selected is true, relevant observations are shown. When it is false, the display is
	 * cleared to "No Answer". Observations not relevant to this question are ignored.
	 */
	private void changeAnswerState(ScenarioEvent se, boolean selected) {
		try {
			List observations = se.getObservations();		
			Iterator iter = observations.iterator();
			while (iter.hasNext()) {
				Observation obs = (Observation) iter.next();
				// check to see if the observation contains any information relevent to this question
				if ( question.isObservationIsReleventToThisQuestion(obs)) {
					// Set even on removal, then cleared to null once the display has been reset.
					observation = obs;
					
					if (selected) {
						if ((observation.getUserEnteredAnswerMapping() == Observation.OBSERVATION_TYPE_NUMERIC) ||(observation.getUserEnteredAnswerMapping() == Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE)) {
							jTextFieldNumericAnswer.setText(observation.getUserEnteredAnswer());
							jTextFieldNumericAnswer.setBackground(new Color(200,255,255));
						}
						else {
							// set the combo box to the correct value
							if (obs.isDirectObservation()) {
								int stateId = observation.getDirectObservation(); //  gets the extended state id
								// gets the answer for that state id
								Answer selanswer = question.getAnswerByConnExtendedStateId(stateId);
								// set the GUI state 
								jComboBoxAnswers.setSelectedItem(selanswer.getName().getShortDescription());
								// make the background and front colour the same as that of its state
								double colourVariation = 100 / question.getAnswers().size();
								float actualColour =  (int) (colourVariation * question.getAnswers().indexOf(selanswer));
								jComboBoxAnswers.setBackground(Color.getHSBColor(actualColour / 300, 0.3f, 1f));
								jComboBoxAnswers.setForeground(Color.blue);
								jTextFieldNumericAnswer.setBackground(Color.getHSBColor(actualColour / 300, 0.3f, 1f));
								jTextFieldNumericAnswer.setForeground(Color.blue);
							}
							else {
								jComboBoxAnswers.setSelectedItem("Soft Evidence");
								jComboBoxAnswers.setBackground(new Color(200,255,255));
							}                            
						}
					}
					else {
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
		catch (AnswerNotFoundException qex) {
			qex.printStackTrace(Environment.err());
		}
		catch (ObservationNotInitialisedException sex) {
			sex.printStackTrace(Environment.err());
		}
		catch (ObservationNotDirectException sex) {
			sex.printStackTrace(Environment.err());
		}
	}
	
	/** 
	 * This method is called when a Question's Answer is selected or unselected in a view. To select
	 * the Answer it creates an Observation correcsponding to the Question's Answer, and then uses the
	 * Scenario to propagate this Observation. If it is unselected the selvant observation is removed. 
	 * 
	 * @param answer Answer the Answer state changed
	 * @param selected boolean the updated state
	 */
	public void answerStateChanged(Answer answer, boolean selected) {
		if (selected) {
			// The data set holds one point with weight 1.0 on the answer's extended state id.
			DataSet ds = new DataSet(new NameDescription("",""), question.getConnExtendedNodeId());
			ds.addDataPoint(new DataPoint(answer.getName().getShortDescription(),1.0,answer.getConnExtendedStateId()));
			observation = new Observation(question.getConnExtendedBNId(), question.getConnExtendedNodeId(),
				0, //not needed as it is Observation.HARD_EVIDENCE
				ds, 0, //not needed as it is Observation.OBSERVATION_TYPE_DIRECT
				"",
				uniqueExNodeIdWhenCreated, numExNodeStatesWhenCreated);
			 
			// In expression-variable mode the observation also carries the question's variable
			// name.
			if (answerMode == ANSWER_MODE_EXPRESSION_VARIABLE) {
				observation.setUserEnteredAnswerMapping(Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE);
				observation.setExpressionVariableName(this.question.getExpressionVariableName());
			}			
			scenario.addObservation(observation, true);
		}
		else {
			scenario.removeObservationsForNode(question.getConnExtendedBNId(), question.getConnExtendedNodeId(), new int[]{Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE}, true);
		}
	}	
	
        void jComboBoxAnswers_itemStateChanged(ItemEvent e) {

                // JComboBox fires DESELECTED for the old item and SELECTED for the new one. Only
                // SELECTED is handled, so each change acts once.
                if (e.getStateChange() != ItemEvent.SELECTED) return;
                if (doIetmStateChangedEvent) {
                        // check to see if the No Answer item was chosen
                        if (jComboBoxAnswers.getSelectedIndex() == 0)
                                answerStateChanged(new Answer(), false);
                        else {
                                // Any index other than 0 is matched against the answer names.
                                // "Soft Evidence" at index 1 matches no answer unless an answer
                                // has that short description, so choosing it does nothing.
                                Iterator iter = this.question.getAnswers().iterator();
                                while (iter.hasNext()) {
                                        Answer selectedAnswer = (Answer) iter.next();
                                        if (selectedAnswer.getName().getShortDescription() == jComboBoxAnswers.getSelectedItem()) {
                                                // Muted while the observation is added, so selection
                                                // changes that come back from the scenario during
                                                // that call do not start another one.
                                                doIetmStateChangedEvent = false;
                                                answerStateChanged(selectedAnswer, true);
                                                doIetmStateChangedEvent = true;
                                        }
                                }
                        }
                }
        }

        private void jTextFieldNumericAnswer_focusLost(FocusEvent fe) {
                // ensure only numbers can be entered
                JTextField tf = (JTextField) fe.getSource();
                // The length before cleaning tells a field the user left blank, which quietly
                // removes the observation, from input that removeChars stripped to nothing, which
                // also shows an error dialog.
                String text = tf.getText().trim();
                int originalTextLength = text.length();

                text = TextHelper.removeChars(text);
                tf.setText(text);
                int home = tf.getCaretPosition();
                tf.setCaretPosition(home);
                if (text.equalsIgnoreCase("")) {
                        removeObservation();
                        if (originalTextLength != 0)
                                JOptionPane.showMessageDialog(null, "The observation entered is invalid.","Invalid Observation",javax.swing.JOptionPane.ERROR_MESSAGE);
                        return;
                }

                if (integerValuesOnly) {
                        // Truncates toward zero, e.g. "3.9" becomes 3 and "-2.5" becomes -2. The
                        // truncated text is written back to the field.
                        int i = (int) Double.parseDouble(text);
                        text = new Integer(i).toString();
                        tf.setText(text);
                }

			// A new observation is added only when the text differs from the current observation's
			// answer, so leaving the field unchanged does nothing.
			if (observation == null || !observation.getUserEnteredAnswer().equals(text)){
				 //create a new entry and register it with the scenario.
                DataSet ds = new DataSet(new NameDescription("",""), question.getConnExtendedNodeId());
                Observation newObservation = new Observation(question.getConnExtendedBNId(), question.getConnExtendedNodeId(),
					0, //not needed as it is Observation.HARD_EVIDENCE
					ds, Observation.OBSERVATION_TYPE_NUMERIC, 
					text,
					uniqueExNodeIdWhenCreated, numExNodeStatesWhenCreated);
					
				// 3 is the expression variable answering mode
				if (question.getRecommendedAnsweringMode() == 3){
					newObservation.setUserEnteredAnswerMapping(Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE);
					newObservation.setExpressionVariableName(question.getExpressionVariableName());
				}
	
	        scenario.addObservation(newObservation, true);
			}
        }

        void this_componentResized(ComponentEvent e) {
                resizeContents();
		
        }
        /** This method is called when a Question's observation is removed.
         * It registers with listeners that the Question level  Observation has been removed.
         * This will invoke a propagation.
         *
         */
        private void removeObservation() {
                // Without an observation the scenario is left untouched, so calling this again is
                // harmless.
                if (observation != null) {
                        scenario.removeObservation(observation, true);
                        observation = null;
                }
        }
	
	/** 
	 * Not implemented
	 */
	@Override
	public void questionRecommendedAnswerModeChanged(QuestionEvent qe) {
	}

	/** 
	 * Returns the foreground colour
	 * @return Color
	 */
	public Color getForegroundColor() {
		return foregroundColor;
	}
	
	/** 
	 * Sets the foreground colour
	 * @param foregroundColor Color
	 */
	public void setForegroundColor(Color foregroundColor) {
		this.foregroundColor = foregroundColor;
	}
	
	public void questionChanged(QuestionEvent qe) {
	}
	
}
