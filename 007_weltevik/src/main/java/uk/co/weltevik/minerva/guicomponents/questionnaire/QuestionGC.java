package uk.co.weltevik.minerva.guicomponents.questionnaire;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogGC;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginQuestionNodeMapping;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.guicomponents.util.TransparantPanel;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.questionnaire.Answer;
import uk.co.weltevik.minerva.model.questionnaire.Question;
import uk.co.weltevik.minerva.model.questionnaire.QuestionEvent;
import uk.co.weltevik.minerva.model.questionnaire.QuestionListener;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.ObservationNotFoundException;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.model.scenario.ScenarioEvent;
import uk.co.weltevik.minerva.model.scenario.ScenarioListener;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.NameDescription;

public class QuestionGC extends GUIComponent implements QuestionListener, ScenarioListener, QuestionnaireComponentGCInterface {

    private JPanel jPanelAnswers = new JPanel();
    private JTextField jTextFieldShortDescription = new JTextField("");
    private JTextArea jTextAreaLongDescription = new JTextArea("");
    private TransparantPanel backgroundShade = new TransparantPanel(Color.lightGray, 0.4f);
    private JPanel jPanelForAnswerSetComp = new JPanel();
    private List answerSetControls = new ArrayList();
    List AnswerGUIComponent2s = new ArrayList();
    private int minHeight = 0;
    private Question question = null;
    private Scenario scenario = null;
    private List connScenarios = new ArrayList();
    private Observation observation = null;
    private boolean showShortQuestion = true; // sets whether the short description is shown, as distinct from the long
    // description (which can only be seen if the question is expanded)
    private boolean editable, selected = false, expanded = false;
    private Color backgroundColour = Color.white;
    static ImageIcon missingLinkIcon = new ImageIcon(AnswerGC.class.getResource("images/missingLink.jpg"));
    JButton jButtonMissingLink = new JButton(), jButtonQuestionText = new JButton();
    JLabel jLabellinkedNode = new JLabel(); // jLabellinkedNode is the label identifing the expression variable or node
    // to which this question is linked
    private String uniqueExNodeIdWhenCreated = ""; // The unique ID of the associated extended node (if question
    // relates to an expression variable) when the GUI component was *created* (NOT neccessarily the same as the
    // current node)
    private int numExNodeStatesWhenCreated = 0; // The number of extended states of the associated extended node (if
    // question relates to an expression variable) when the GUI component was *created* (NOT neccessarily the same as
    // the current node)
    private boolean showLinkedNode = true; // sets whether the linked node label is shown when expanded
    private boolean showAnswers = true; // sets whether the answers are shown when expanded
    private float backgroundOpacity = 1f; // sets how transparent the background colour shade is (1 = totally opaque, 0 =
    // totally transparent)
    private EventGenerator eventGenerator = new EventGenerator();
    private Model connModel = null;

    public QuestionGC(Question question, Model connModel, boolean editable) {
        super();
        try {
            this.connModel = connModel;
            this.question = question;
            this.editable = editable;
            // The component listens to its question so that changes to the name, the answering
            // mode or the whole question are shown right away; destroy removes this listener.
            this.question.addQuestionListener(this); // in case the underlying question object is deleted of replaced
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace(Environment.err());
        }
    }

    void jbInit() throws Exception {
        // *******************************************************************************************
        // SET UP THE MAIN PANEL CONTROLS
        // *******************************************************************************************
        getjPanelMainScrollable().setOpaque(false);
        getjPanelMainScrollable().setLayout(null);

        getBackgroundComponent().setBackground(new Color(210, 210, 255));

        // *******************************************************************************************
        // SET UP THE ANSWER SET CONTROLS
        // *******************************************************************************************
        getjPanelMainScrollable().add(jPanelForAnswerSetComp);
        jPanelForAnswerSetComp.setBackground(Color.yellow);
        jPanelForAnswerSetComp.setOpaque(true);
        jPanelForAnswerSetComp.setLayout(null);


        // *******************************************************************************************
        // SET UP THE CONTROLS THAT
        // - IDENTIFY THE REFERENCED VARIABLE
        // - FORM EITHER THE SHORT OR THE LONG QUESTION TEXT A QUESTION)
        // *******************************************************************************************
        getjPanelMainScrollable().add(jTextFieldShortDescription);
        jTextFieldShortDescription.setOpaque(false);
        jTextFieldShortDescription.setForeground(Color.blue);
        jTextFieldShortDescription.setFont(new Font("Dialog", 1, 12));
        jTextFieldShortDescription.setBorder(null);

        getjPanelMainScrollable().add(jButtonMissingLink);
        jButtonMissingLink.setIcon(missingLinkIcon);
        jButtonMissingLink.setBorder(null);
        jButtonMissingLink.setFocusPainted(false);
        jButtonMissingLink.setToolTipText("This entry is not connected to a node; click here to access the properties");

        getjPanelMainScrollable().add(jTextAreaLongDescription);
        jTextAreaLongDescription.setOpaque(false);
        jTextAreaLongDescription.setForeground(Color.black);
        jTextAreaLongDescription.setBorder(null);
        jTextAreaLongDescription.setFont(new Font("Dialog", 1, 11));
        jTextAreaLongDescription.setWrapStyleWord(true);
        jTextAreaLongDescription.setLineWrap(true);

        getjPanelMainScrollable().add(jLabellinkedNode);
        jLabellinkedNode.setOpaque(false);
        jLabellinkedNode.setForeground(Color.darkGray);
        jLabellinkedNode.setFont(new Font("Dialog", 0, 10));


        // *******************************************************************************************
        // SET UP THE ANSWER CONTROL PANEL
        // *******************************************************************************************
        getjPanelMainScrollable().add(jPanelAnswers);
        jPanelAnswers.setLayout(null);
        jPanelAnswers.setOpaque(false);
        add(backgroundShade);

        // Called before setQuestion, so the first layout pass runs before any text or answers are
        // in place.
        setExpanded(expanded); // sets whether the short or long description is shown and if answers are shown


        jTextFieldShortDescription.addKeyListener(
                new KeyAdapter() {
                    public void keyReleased(KeyEvent e) {
                        jTextFieldShortDescription_keyReleased(e);
                    }
                });

        jTextAreaLongDescription.addKeyListener(
                new KeyAdapter() {
                    public void keyReleased(KeyEvent e) {
                        jTextAreaLongDescription_keyReleased(e);
                    }
                });

        jTextFieldShortDescription.addMouseListener(
                new MouseAdapter() {
                    public void mousePressed(MouseEvent e) {
                        jTextFieldShortDescription_mousePressed(e);
                    }
                });

        jTextFieldShortDescription.addFocusListener(
                new FocusAdapter() {
                    public void focusLost(FocusEvent e) {
                        jTextFieldShortDescription_focusLost(e);
                    }
                });

        jLabellinkedNode.addMouseListener(
                new MouseAdapter() {
                    public void mousePressed(MouseEvent e) {
                        displayPropertiesDialog(e);
                    }
                });

        jButtonMissingLink.addMouseListener(
                new MouseAdapter() {
                    public void mousePressed(MouseEvent e) {
                        displayPropertiesDialog(e);
                    }
                });

        // *******************************************************************************************
        // POPULATE THE ANSWER CONTROLS AND THE OTHER RELEVENT CONTROLS
        // *******************************************************************************************

        setQuestion(question); // repopulates answers and sets the fields to the correct text and font
        setEditable(editable); // sets the default editable status

    }


    // **********************************************************************************
    // Creates and places a list of answer controls to a question
    // **********************************************************************************
    public void regenerateAnswersForQuestion(Question q) {
        Iterator iter;
        Answer answer;

        // Remove and destroy any components on the main panel associated with answers
        iter = AnswerGUIComponent2s.iterator();
        while (iter.hasNext()) {
            AnswerGC agc = (AnswerGC) iter.next();
            agc.destroy();
            jPanelAnswers.remove(agc);

        }
        AnswerGUIComponent2s.clear(); // removes all the GUI answer objects

        // Now rebuild the GUI answer components
        if (question.getRecommendedAnsweringMode() == 1) {
            List answers = q.getAnswers();
            iter = answers.iterator();
            while (iter.hasNext()) {
                answer = (Answer) iter.next();
                AnswerGC answerGc = new AnswerGC(answer, this, this.editable);
                jPanelAnswers.add(answerGc);
                AnswerGUIComponent2s.add(answerGc);
            }
        }
    }


    // *******************************************************************************
    // Sets the answer mode on all the connected answer set controls
    // *******************************************************************************

    private void setAnswerModeOnAnswerGCs(int answerMode) {
        AnswerSetControlGC ascgc;
        // Maps the question's recommended answering mode onto the answer set control's own mode
        // numbers: question mode 0 becomes 1, 2 becomes 0, 3 stays 3, and every other value,
        // including 1, becomes 2. addScenario uses the same mapping for a new control, so the two
        // places must change together.
        int newMode = 2;
        if (answerMode == 0) {
            newMode = 1;
        }
        if (answerMode == 2) {
            newMode = 0;
        }
        if (answerMode == 3) {
            newMode = 3;
        }

        for (int i = 0; i < answerSetControls.size(); i++) {
            ascgc = (AnswerSetControlGC) answerSetControls.get(i);
            ascgc.setAnswerMode(newMode);
        }
    }


    //***************************************************************************
    // RESIZE PROCEDURE CALL WHEN A EDITABLE TEXT FIELD IS CHANGED
    // Overrides the protected method in the GUIComponent superclass
    //***************************************************************************
    public void resizeContents() {

        // Prevent resize loops by checking that a resize is currently not occuring - if not flag that a resize
        //   is taking place
        if (preResizeCodeProcessing()) {

            // If question is not visible (and not editable), or the component is hidden, minimise everything
            if ((question.getVisible() == false) && (editable == false) || (isVisible() == false)) {
                minimiseComponent(jPanelForAnswerSetComp);
                minimiseComponent(jTextFieldShortDescription);
                minimiseComponent(jTextAreaLongDescription);
                minimiseComponent(backgroundShade);
                minimiseComponent(jPanelAnswers);
                minimiseComponent(jLabellinkedNode);
            } else {
                int panelWidth = getPanelWidth();
                int leftpos = 0;
                int newTopLoaction = 0;
                int nextAnswerTopLocation = 0;
                int AnswerControlwitdh = 120;
                int componentWidth;

                // *********************************************************************
                // POSITION HORIZONTALLY
                // *********************************************************************
                if (showShortQuestion) {
                    jTextFieldShortDescription.setLocation((int) ((double) jButtonMissingLink.getWidth() * 1.4), 0);
                    // The short text gets whatever width is left after the answer controls and the
                    // link button. For example, with a 600-pixel panel, two scenarios and a
                    // 16-pixel icon, that is 600 - (240 + 16) = 344.
                    jTextFieldShortDescription.setSize(panelWidth
                            - (leftpos + AnswerControlwitdh * answerSetControls.size() + (int) ((double) jButtonMissingLink.getWidth())), 20);
                    newTopLoaction = jTextFieldShortDescription.getHeight();
                    if (question.getVisible()) {
                        jTextFieldShortDescription.setForeground(Color.blue);
                    } else {
                        jTextFieldShortDescription.setForeground(Color.gray);
                    }
                } else {
                    jTextFieldShortDescription.reshape(0, 0, 0, 20);
                }


                // *********************************************************************
                // POSITION THE INDIVIDUAL SCENARIO ANSWER SET CONTROLS
                // *********************************************************************
                int leftshiftForFunctionButtons = panelWidth - answerSetControls.size() * AnswerControlwitdh;

                jPanelForAnswerSetComp.reshape(leftshiftForFunctionButtons, 0, answerSetControls.size() * AnswerControlwitdh, jTextFieldShortDescription.getHeight());

                AnswerSetControlGC ascgc;
                for (int i = 0; i < answerSetControls.size(); i++) {
                    ascgc = (AnswerSetControlGC) answerSetControls.get(i);
                    ascgc.reshape(i * AnswerControlwitdh, 0, AnswerControlwitdh, jTextFieldShortDescription.getHeight());
                }

                // *******************************************************************************/
                // POSITION THE LINKED NODE NAME
                // *******************************************************************************/
                leftshiftForFunctionButtons = leftshiftForFunctionButtons - 30; // leave a bit of a character spacing
                componentWidth = panelWidth - AnswerControlwitdh;


                if (showLinkedNode && expanded) {
                    jLabellinkedNode.reshape(0, newTopLoaction, componentWidth, 16);
                    newTopLoaction = newTopLoaction + 20;
                } else {
                    minimiseComponent(jLabellinkedNode);
                }


                // *******************************************************************************/
                // POSITION THE LONG DESCRIPTION QUESTION TEXT AREA
                // *******************************************************************************/

                if (expanded) {
                    jButtonQuestionText.reshape((int) jTextFieldShortDescription.getLocation().getX(), newTopLoaction, 16, 16);
                    jTextAreaLongDescription.reshape(0, newTopLoaction, componentWidth, resizeTextAreaforText(jTextAreaLongDescription));
                    newTopLoaction = jTextAreaLongDescription.getLocation().y + jTextAreaLongDescription.getHeight();
                } else {
                    minimiseComponent(jButtonQuestionText);
                    minimiseComponent(jTextAreaLongDescription);
                }

                // *********************************************************************
                // POSITION THE GUI ANSWER COMPONENTS FOR THIS QUESTION
                // *********************************************************************
                if (expanded && (showAnswers) && (question.getRecommendedAnsweringMode() == 1)) {

                    Iterator iter = AnswerGUIComponent2s.iterator();

                    while (iter.hasNext()) {
                        AnswerGC selectedGUIAnswer = (AnswerGC) iter.next();
                        selectedGUIAnswer.resizeContents(panelWidth - leftpos - 10);
                        selectedGUIAnswer.setLocation(0, nextAnswerTopLocation);
                        nextAnswerTopLocation = selectedGUIAnswer.getLocation().y + selectedGUIAnswer.getHeight();

                    }

                    jPanelAnswers.reshape(leftpos, newTopLoaction, panelWidth - leftpos, nextAnswerTopLocation);

                    newTopLoaction = jPanelAnswers.getLocation().y + jPanelAnswers.getHeight();
                } else {
                    jPanelAnswers.reshape(0, 0, 0, 0);
                }

                // Check that the consturcted panel is at least the size of the required minimum
                if (minHeight > 0 && newTopLoaction < minHeight) {
                    newTopLoaction = minHeight;
                }


                // The shade always covers only the first 20 pixels, the height of the single-line
                // header, even when the component is expanded.
                backgroundShade.reshape(0, 0, getPanelWidth(), 20);  // always the short name height
                backgroundShade.resizeContents();

            }


            // Trigger local resize procesure if required
            if (postResizeProcessing()) { // if postResizeProcessing() returns TRUE, it means that the local resize request has been flagged
                resizeContents();
            }

        }

    }


    // **********************************************************************************
    // Add a new scenario to the GUIConnScenarios list and add a new answer set GC
    // **********************************************************************************
    public void addScenario(Scenario scenario, boolean setAsPrimary) {
        if (connScenarios.contains(scenario) == false) { // don't add duplicates

            // Automatic resizing is switched off while the list and the control panel are out of
            // step, and switched back on only at the end of this block.
            setPerformAutomaticResize(false);
            connScenarios.add(scenario);

            Object connectedNodeInfo[] = deriveNameOfConnExNodeExBN();
            if (connectedNodeInfo[1] != null) {
                ExtendedNode connectedNode = (ExtendedNode) connectedNodeInfo[1];
                this.uniqueExNodeIdWhenCreated = connectedNode.getConnNodeId();
                this.numExNodeStatesWhenCreated = connectedNode.getExtendedStates().size();
            }

            // The node id and state count are captured when the control is created. Observations
            // built later carry these creation-time values, not whatever node the question points
            // to now.
            AnswerSetControlGC ascgc = new AnswerSetControlGC(question, this.uniqueExNodeIdWhenCreated, this.numExNodeStatesWhenCreated);
            ascgc.setAnswerMode(0);
            ascgc.setScenario(scenario);

            if (question.getRecommendedAnsweringMode() == 1) {
                ascgc.setAnswerMode(2);
            } else if (question.getRecommendedAnsweringMode() == 0) {
                ascgc.setAnswerMode(1);
            } else if (question.getRecommendedAnsweringMode() == 3) {
                ascgc.setAnswerMode(3);
            }


            answerSetControls.add(ascgc);
            jPanelForAnswerSetComp.add(ascgc);

            // if the scenario is the only GUI scenario or is to be set up as the primary scenario, call the relevent method
            if ((connScenarios.size() == 1) || (setAsPrimary == true)) setPrimaryScenario(scenario);
            setPerformAutomaticResize(true);
        }
    }


    public void addScenario(List scenarios) {
        for (int i = 0; i < scenarios.size(); i++) {
            Scenario s = (Scenario) scenarios.get(i);
            addScenario(s, false);
        }
    }

    // **********************************************************************************
    // Sets a single scenario to be the 'primary scenario' for the GUI component
    // If the scenario isn't already in the list, it is added.
    // If the scenario is null, the primary scenario is set to null
    // **********************************************************************************
    public void setPrimaryScenario(Scenario scenario) {
        // setPrimaryScenario and addScenario call each other. The recursion ends because
        // connScenarios already contains the scenario by the time addScenario calls back, so the
        // duplicate check skips the whole body. A null scenario is added to the list here too.
        addScenario(scenario, false);
        // The listener is detached from the old primary before it is replaced, so events from a
        // scenario that is no longer primary do not reach this component.
        if (this.scenario != null) this.scenario.removeScenarioListener(this);
        this.scenario = scenario;
        if (scenario != null) {
            this.scenario.addScenarioListenerPrimary(this);
            try {
                observation = this.scenario.getObservation(question.getConnExtendedBNId(), question.getConnExtendedNodeId());
            } catch (ObservationNotFoundException sec) {
                observation = null;
            }
            configureAnswers(observation);
        } else {
            configureAnswers(null); // setiing the scenario to null means no observations
        }
    }


    public void setScenario(Scenario scenario) {
        setPrimaryScenario(scenario);
    }

    // **********************************************************************************
    // Allows a single scenario to replace another or the last scenario in the list
    // **********************************************************************************
    public void replaceScenario(Scenario oldScenario, Scenario newScenario, boolean setAsPrimaryScenario) {
        int scenarioPosition = connScenarios.indexOf(oldScenario);
        // The new scenario takes over the old one's index, so connScenarios and answerSetControls
        // stay aligned by position. Replacing a scenario with itself does nothing. A null
        // oldScenario, which the index overload passes for an out-of-range index, gives indexOf -1
        // and is also ignored.
        if ((scenarioPosition > -1) && (!(oldScenario.equals(newScenario)))) {
            AnswerSetControlGC ascgc = (AnswerSetControlGC) answerSetControls.get(scenarioPosition);
            ascgc.setScenario(newScenario);
            connScenarios.remove(oldScenario);
            connScenarios.add(scenarioPosition, newScenario);
            // if the scenario is to be set up as the primary scenario, call the relevent method
            if (setAsPrimaryScenario == true) setPrimaryScenario(newScenario);
        }
    }


    public void replaceScenario(int index, Scenario newScenario, boolean setAsPrimaryScenario) {
        Scenario oldScenario = null;
        if (index < connScenarios.size()) oldScenario = (Scenario) connScenarios.get(index);
        replaceScenario(oldScenario, newScenario, setAsPrimaryScenario);
    }


    // **********************************************************************************
    // Removes a scenario to the list at the requested position
    // **********************************************************************************
    public void removeScenario(int index) {
        Scenario s;
        if (connScenarios.size() > index) {
            s = (Scenario) connScenarios.get(index);
            removeScenario(s);
        }
    }

    // **********************************************************************************
    // Removes all the scenarios for this control
    // **********************************************************************************
    public void removeAllScenarios() {
        // Always removes index 0. This only ends if every removeScenario call shrinks the list,
        // which holds as long as connScenarios contains no duplicates.
        while (connScenarios.size() > 0) {
            removeScenario(0);
        }

    }


    // **********************************************************************************
    // Removes a scenario to the list
    // **********************************************************************************
    public void removeScenario(Scenario s) {
        List itemsToRemove = new ArrayList();
        if (connScenarios.contains(s)) {
            connScenarios.remove(s);
            if (s != null && s.equals(this.scenario)) {
                this.scenario.removeScenarioListener(this);
                this.scenario = null;
                observation = null;
                if (connScenarios.size() > 0) setPrimaryScenario((Scenario) connScenarios.get(0));
            }
            // Only the first control whose scenario matches is removed. The removal is collected
            // and applied after the loop instead of being done inside it.
            for (int i = 0; i < answerSetControls.size(); i++) {
                AnswerSetControlGC ascgc = (AnswerSetControlGC) answerSetControls.get(i);
                if (ascgc.getScenario().equals(s)) {
                    itemsToRemove.add(ascgc);
                    jPanelForAnswerSetComp.remove(ascgc);
                    ascgc.destroy();

                    resizeContents();
                    break;
                }
            }
            answerSetControls.removeAll(itemsToRemove);
        }
    }


    // **********************************************************************************
    // Sets the editable status of the QuestionGUI to TRUE and FALSE
    // **********************************************************************************
    public void setEditable(boolean editable) {
        AnswerGC answerGc;
        this.editable = editable;
        jTextAreaLongDescription.setEditable(editable);
        jTextFieldShortDescription.setEditable(editable);
        Iterator iter = AnswerGUIComponent2s.iterator();
        while (iter.hasNext()) {
            answerGc = (AnswerGC) iter.next();
            answerGc.setEditable(editable);
        }
        resizeContents();
    }


    public boolean getEditable() {
        return editable;
    }


    // **********************************************************************************
    // Sets the expanded status of the GUI and fires a resize required event
    // False indicates minimise to a single line.
    // **********************************************************************************
    public void setExpanded(boolean newExpandedStatus) {
        expanded = newExpandedStatus;
        jTextAreaLongDescription.setVisible(newExpandedStatus);
        jPanelAnswers.setVisible(newExpandedStatus);
        resizeContents();
        fireResizeRequiredEvent(this);
    }


    public boolean getExpanded() {
        return expanded;
    }

    // **********************************************************************************
    // Sets the background color to the requested value
    // **********************************************************************************
    public void setBackgroundColour(Color newColour) {
        backgroundColour = newColour;
        backgroundShade.setColour(newColour);
    }


    // **********************************************************************************
    // Retrieves the colour selected for the background
    // **********************************************************************************
    public Color getBackgroundColor() {
        return backgroundColour;
    }


    // **********************************************************************************
    // Sets/gets the minimum height  of the component allowed
    // **********************************************************************************
    public int getMinHeight() {
        return minHeight;
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    // **********************************************************************************
    // Sets whether the answers are to be shown
    // This DOESN'T override the settings for whether the main entry text is visible
    // **********************************************************************************
    public boolean getShowAnswers() {
        return showAnswers;
    }

    public void setShowAnswers(boolean showAnswers) {
        this.showAnswers = showAnswers;
    }


    // **********************************************************************************
    // Sets whether the short description is shown - or only the long description will
    // be shown where it is relevent
    // **********************************************************************************
    public boolean getShowShortQuestion() {
        return showShortQuestion;
    }


    public void setShowShortQuestion(boolean showShortQuestion) {
        this.showShortQuestion = showShortQuestion;
        resizeContents();
    }


    // **********************************************************************************
    // Sets whether the linked variable name is shown - or not.
    // NB - This method just sets the *potential* for showing; the information will only
    //   be visibile if the panel is expanded
    // **********************************************************************************

    public boolean isShowLinkedNode() {
        return showLinkedNode;
    }

    public void setShowLinkedNode(boolean showLinkedNode) {
        this.showLinkedNode = showLinkedNode;
    }

    // **********************************************************************************
    // Set or uset the GUI component to be selected
    // **********************************************************************************
    public void setSelected(boolean selected) {
        this.selected = selected;
        if (selected) getBackgroundComponent().setOpaque(true);
        else getBackgroundComponent().setOpaque(false);
        resizeContents();
    }



    // **********************************************************************************
    // Gets the opacity (i.e. how see-through the background car is)
    // Opacity ranges from 0 to 1 - 1 is full colour, 0 is see through
    // **********************************************************************************
    public float getBackgroundOpacity() {
        return backgroundOpacity;
    }

    public Model getConnModel() {
        return connModel;
    }


    // **********************************************************************************
    // Sets the opacity (i.e. how see-through the background car is).
    // Opacity ranges from 0 to 1 - 1 is full colour, 0 is see through
    // **********************************************************************************
    public void setBackgroundOpacity(float backgroundOpacity) {
        this.backgroundOpacity = backgroundOpacity;
        backgroundShade.setOpacity(backgroundOpacity);
    }


    // *******************************************************************************
    // Called when a question's short description or long description is altered
    // *******************************************************************************
    public void questionNameDescriptionChanged(QuestionEvent qe) {
        Question quest = (Question) qe.getSource();
        if (quest.equals(question)) {
            jTextFieldShortDescription.setText(quest.getName().getShortDescription());
            jTextAreaLongDescription.setText(quest.getName().getLongDescription());
        }
        resizeContents();
    }

    // *******************************************************************************
    // Called when  the question's recommended mode for answering
    // *******************************************************************************
    public void questionRecommendedAnswerModeChanged(QuestionEvent qe) {
        Question q = (Question) qe.getSource();
        regenerateAnswersForQuestion(q);
        setAnswerModeOnAnswerGCs(q.getRecommendedAnsweringMode());
        resizeContents();
        fireResizeRequiredEvent(this);
    }


    // *******************************************************************************
    // Recreates the GUI Answer objects if this is called
    // *******************************************************************************
    public void questionChanged(QuestionEvent qe) {
        Question q = (Question) qe.getSource();
        setQuestion(q);
        if (scenario != null) setPrimaryScenario(scenario);
    }


    // **********************************************************************************
    // Called when one or more observations are added to a scenario. If any of them are
    // associated with the variable on which this component is based, change the answers shown
    // **********************************************************************************
    public void observationsAdded(ScenarioEvent se, List obs, boolean allowAutoPropagation) {
        // Only observations that the question reports as relevant change the answers. An addition
        // shows that observation's values, and a removal clears all the answers.
        changeAnswerState(se, true);
    }


    // **********************************************************************************
    // Called when one or more observations are removed from a scenario. If any of them are
    // associated with the variable on which this component is based, change the answers shown
    // **********************************************************************************
    public void observationsRemoved(ScenarioEvent se, List obs, boolean autopropagate) {
        changeAnswerState(se, false);
    }


    public void scenarioAttributeChanged(ScenarioEvent se, int attribute) {
    }


    // **********************************************************************************
    // Gathers the current answer settings into an observation and adds it to the
    // primary scenario, or removes the node's observations if no answer is entered.
    // Then refreshes the answers shown
    // **********************************************************************************
    protected Observation generateObservationFromAnswerControls(boolean allowAutoPropagation) {
        // create a blank dataset with no name. Data points are added below from the entered answers
        DataSet ds = new DataSet(new NameDescription("", ""), question.getConnExtendedNodeId());
        Observation observation = new Observation(question.getConnExtendedBNId(),
                question.getConnExtendedNodeId(),
                0,
                ds,
                0, "", uniqueExNodeIdWhenCreated, numExNodeStatesWhenCreated);


        if (question.getRecommendedAnsweringMode() == 3) {
            observation.setUserEnteredAnswerMapping(Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE);
            observation.setExpressionVariableName(question.getExpressionVariableName());
        }


        // Only answers with a soft evidence value above zero become data points. Each data point
        // is keyed by the answer's connected extended state id, and configureAnswers later uses
        // that id to match data points back to answers.
        for (int i = 0; i < AnswerGUIComponent2s.size(); i++) {
            AnswerGC answerGc = (AnswerGC) AnswerGUIComponent2s.get(i);
            Answer answer = answerGc.getAnswer();
            double softEvidence = answerGc.getEnteredSoftEvidence();
            if (softEvidence > 0) {
                ds.addDataPoint(new DataPoint(answer.getName().getShortDescription(), softEvidence, answer.getConnExtendedStateId()));
            }
        }


        // Add/amend the observation if it has data points, otherwise remove it
        if ((ds.getDataPoints().size() > 0)) {
            scenario.addObservation(observation, allowAutoPropagation);
        } else {
            scenario.removeObservationsForNode(
                    question.getConnExtendedBNId(),
                    question.getConnExtendedNodeId(),
                    new int[]{Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE},
                    allowAutoPropagation);
        }

        // *NOW* refresh the other answers
        configureAnswers(observation);
        return observation;


    }


    // ****************************************************************************
    // Remove all listeners and delete the main scenario handle
    // ****************************************************************************
    public void destroy() {
        if (scenario != null) {
            scenario.removeScenarioListener(this);
            scenario = null;
        }
        if (question != null) {
            question.removeQuestionListener(this);
            question = null;
        }
        connModel = null;
        if (connScenarios != null) {
            connScenarios.clear();
            connScenarios = null;
        }

        // Remove and destroy any components on the main panel associated with answers
        Iterator iter = AnswerGUIComponent2s.iterator();
        while (iter.hasNext()) {
            AnswerGC agc = (AnswerGC) iter.next();
            agc.destroy();
            jPanelAnswers.remove(agc);
        }


        AnswerSetControlGC agc;
        for (int i = 0; i < answerSetControls.size(); i++) {
            agc = (AnswerSetControlGC) answerSetControls.get(i);
            agc.destroy();
            jPanelForAnswerSetComp.remove(agc);
        }


        if (AnswerGUIComponent2s != null) {
            AnswerGUIComponent2s.clear();
        }
        if (answerSetControls != null) {
            answerSetControls.clear();
        }
        removeAll();
    }

    // ****************************************************************************
    // JTEXTAREA Events
    // ****************************************************************************
    void jTextAreaLongDescription_keyReleased(KeyEvent e) {
        int height = jTextAreaLongDescription.getHeight();
        int home = jTextAreaLongDescription.getCaretPosition();
        // Both fields are written back on every key release, because NameDescription carries the
        // short and long text together.
        NameDescription name = new NameDescription(jTextFieldShortDescription.getText(),
                jTextAreaLongDescription.getText());
        question.setName(name);
        // The caret is put back to where it was before the write-back, so typing continues at the
        // same spot if the text is refreshed through the question listener.
        jTextAreaLongDescription.setCaretPosition(home);
        // A resize event is fired only when the text area's height has changed.
        if (height != jTextAreaLongDescription.getHeight()) {
            fireResizeRequiredEvent(this); // only generate an event if the size has changed
        }
    }

    // ****************************************************************************
    // JTEXTFIELD Events
    // ****************************************************************************
    void jTextFieldShortDescription_keyReleased(KeyEvent e) {
        int home = jTextFieldShortDescription.getCaretPosition();
        // The caret and selection are saved before the name is pushed into the question and
        // restored afterwards, so typing keeps its place even if the question listener resets the
        // field's text.
        int startOfSelection = jTextFieldShortDescription.getSelectionStart();
        int endOfSelection = jTextFieldShortDescription.getSelectionEnd();
        NameDescription name = new NameDescription(jTextFieldShortDescription.getText(),
                question.getName().getLongDescription());
        question.setName(name);
        jTextFieldShortDescription.setCaretPosition(home);
        jTextFieldShortDescription.setSelectionStart(startOfSelection);
        jTextFieldShortDescription.setSelectionEnd(endOfSelection);
        question.setSyncToConnectedNodeName(false);  // the question was renamed directly, so don't sync it to the connected node's name

    }


    protected void directObservationEntered(AnswerGC selAgc) {
        // Reset all of the other answers to be zero, then generate the observation
        for (int i = 0; i < AnswerGUIComponent2s.size(); i++) {
            AnswerGC answerGc = (AnswerGC) AnswerGUIComponent2s.get(i);
            // The chosen answer keeps the value that was just entered and every other answer is
            // reset to 0, so the observation built next holds one answer only.
            if (answerGc.equals(selAgc) == false) answerGc.configureForAnswerValue(0.0, false);
        }
        generateObservationFromAnswerControls(true);
    }

    // ************************************************************************
    // Configures all of the answers for the observations on the
    // variable on which this object is based
    // ************************************************************************
    private void changeAnswerState(ScenarioEvent se, boolean selected) {
        // Look at the observations added; only deal with the ones that affect this question
        List observations = se.getObservations();
        Iterator iter = observations.iterator();
        while (iter.hasNext()) {
            Observation observation = (Observation) iter.next();
            if (question.isObservationIsReleventToThisQuestion(observation)) {
                if (selected == true) configureAnswers(observation);
                else configureAnswers(null);
            }
        }
    }

    public void addQuestionGUIComponent2Listener(QuestionGCListener qgcl) {
        eventGenerator.addQuestionGUIComponent2Listener(qgcl);
    }


    public void removeQuestionGUIComponent2Listener(QuestionGCListener qgcl) {
        eventGenerator.removeQuestionGUIComponent2Listener(qgcl);
    }


    public void fireSelectionStatusChanged(QuestionGC qgc, boolean newSelectionStatus,
                                           boolean shiftKeyWasDepressed, boolean controlKeyWasDepressed, MouseEvent e) {
        eventGenerator.fireSelectionStatusChanged(qgc, newSelectionStatus, shiftKeyWasDepressed, controlKeyWasDepressed, e);
    }


    // ************************************************************************
    // Event generator for the QuestionGC listeners
    // ************************************************************************
    private class EventGenerator {
        ArrayList listeners = new ArrayList();

        synchronized void addQuestionGUIComponent2Listener(QuestionGCListener qgcl) {
            if (listeners.contains(qgcl)) return;
            listeners.add(qgcl);
        }

        synchronized void removeQuestionGUIComponent2Listener(QuestionGCListener qgcl) {
            listeners.remove(qgcl);
        }


        void fireSelectionStatusChanged(QuestionGC qgc, boolean newSelectionStatus,
                                        boolean shiftKeyWasDepressed, boolean controlKeyWasDepressed, MouseEvent e) {
            ArrayList copyListeners;
            int size;
            // The listener list is copied while locked and the listeners are called without the
            // lock. A listener can therefore add or remove listeners during a fire without
            // changing the loop or blocking on this lock.
            synchronized (this) { // synch ONLY long enough to make a copy for safety (avoid deadlock)
                copyListeners = (ArrayList) listeners.clone();
            }
            size = copyListeners.size();  // Fire outside synch for safety (avoid deadlock)
            if (size == 0) return;
            QuestionGCEvent qgce = new QuestionGCEvent(qgc);
            QuestionGCListener listener;
            for (int i = 0; i < size; i++) {
                listener = (QuestionGCListener) copyListeners.get(i);
                listener.selectionStatusChanged(qgce, newSelectionStatus, shiftKeyWasDepressed, controlKeyWasDepressed, e);
            }
        }


        void fireQuestionExpandedStatusChanged(QuestionGC qgc) {
            ArrayList copyListeners;
            int size;
            synchronized (this) { // synch ONLY long enough to make a copy for safety (avoid deadlock)
                copyListeners = (ArrayList) listeners.clone();
            }
            size = copyListeners.size();  // Fire outside synch for safety (avoid deadlock)
            if (size == 0) return;
            QuestionGCEvent qgce = new QuestionGCEvent(qgc);
            QuestionGCListener listener;
            for (int i = 0; i < size; i++) {
                listener = (QuestionGCListener) copyListeners.get(i);
                listener.questionExpandedStatusChanged(qgce);
            }
        }
    }


    public Question getQuestion() {
        return question;
    }

    // *************************************
    //  SETS THE QUESTION AND POPULATES THE PANEL COMPONENTS
    // *************************************
    public void setQuestion(Question question) {
        this.question = question;

        jTextFieldShortDescription.setText(question.getName().getShortDescription());

        // An empty long description is replaced by placeholder text. Because the text area's key
        // handler writes back its contents, that placeholder can end up saved into the
        // question if the user types into the text area.
        if ("".equals(question.getName().getLongDescription())) {
            jTextAreaLongDescription.setText("<No entry text has been defined>");
        } else {
            jTextAreaLongDescription.setText(question.getName().getLongDescription());
        }

        // Work out the name of the connected Node and ExBN for the screen label
        Object connectedNodeInfo[] = deriveNameOfConnExNodeExBN();

        regenerateAnswersForQuestion(question);  // populates the list of answers

        AnswerSetControlGC ascgc;
        for (int i = 0; i < answerSetControls.size(); i++) {
            ascgc = (AnswerSetControlGC) answerSetControls.get(i);
            // Item-state events are switched off while the question is pushed into each control,
            // so the change from outside does not fire back as if the user had entered something.
            ascgc.setDoIetmStateChangedEvent(false); // don't fire a state change on any individual control
            // even thoguh the state has changed
            ascgc.setQuestion(question);
            ascgc.setDoIetmStateChangedEvent(true); // now set to true again...


            // Controls on integer-interval nodes accept whole numbers only. When no node is
            // connected, instanceof is false, so decimal input is allowed.
            if (connectedNodeInfo[1] instanceof IntegerIntervalEN) {
                ascgc.setIntegerValuesOnly(true);
            } else {
                ascgc.setIntegerValuesOnly(false);
            }
        }
        if (connectedNodeInfo[1] != null) {
            setAnswerModeOnAnswerGCs(question.getRecommendedAnsweringMode());
        }


        // Show the connection details (node name or 'No connected node') next to the question
        String connectionDetails = ((String) connectedNodeInfo[2]);
        if (question.getRecommendedAnsweringMode() == 3) {
            connectionDetails = connectionDetails.concat(" / Constant for ".concat(question.getExpressionVariableName()));
        } else {
            connectionDetails = connectionDetails.concat(" / Observation");
        }
        jLabellinkedNode.setText(connectionDetails);


        // Hide the missing link button if the question has BOTH a linked extended node and linked extended bn
        if ((this.question.getConnExtendedBNId() > -1) && (this.question.getConnExtendedNodeId() > -1)) {
            minimiseComponent(jButtonMissingLink);
        } else {
            jButtonMissingLink.reshape(0, 0, jButtonMissingLink.getIcon().getIconWidth(), jButtonMissingLink.getIcon().getIconHeight());
        }

        resizeContents();
        fireResizeRequiredEvent(this);
    }


    public List getScenarios() {
        return connScenarios;
    }


    // *******************************************************************************
    // Add and/oro setup the configuration of all the answers to the question based on
    // the observation values that appear on the form
    // *******************************************************************************
    protected void configureAnswers(Observation obs) {
        AnswerGC answerGc;
        double highestValue = 0.0;
        DataSet ds;

        if (obs != null) { // observation exists, so retrieve the dataset form it
            ds = obs.getDataSet();
            DataPoint dp = ds.getHighestDataPoint();
            if (dp != null) highestValue = dp.getValue();
        } else { // drop back to a null dataset
            // With no observation, an empty dataset is used, so every answer is reset to 0 with an
            // empty bar.
            ds = new DataSet();
        }

        for (int i = 0; i < AnswerGUIComponent2s.size(); i++) {
            answerGc = (AnswerGC) AnswerGUIComponent2s.get(i);
            DataPoint dp = ds.getDataPointWithConnObjectID(answerGc.getAnswer().getConnExtendedStateId());
            if (dp != null) {
                answerGc.configureForAnswerValue(dp.getValue(), true);
                // The bar width is this value over the largest value in the observation, so the
                // largest answer gets a full bar: values 2 and 8 give 0.25 and 1.0. If an
                // observation has data points but none of them is above zero, highestValue stays 0
                // and the division yields NaN or infinity.
                answerGc.setEvidenceBarPercentageWidth(dp.getValue() / highestValue);
            } else {
                answerGc.configureForAnswerValue(0.0, false);
                answerGc.setEvidenceBarPercentageWidth(0.0);
            }
        }
        resizeContents();
    }


    // *******************************************************************************
    // Process the mouse click onto the question
    // *******************************************************************************
    private void jTextFieldShortDescription_mousePressed(MouseEvent e) {


        // A left or middle click toggles the selection. A right click always selects, so a context
        // action applies to this question.
        if (e.getButton() != MouseEvent.BUTTON3) { // if not a right click
            setSelected(!selected);
        } else { // if a right click
            setSelected(true);
        }
        fireSelectionStatusChanged(this, getIsSelected(), e.isShiftDown(), e.isControlDown(), e);


        // If double clicked or triple clicked, toggle between minimised and maximised conditions
        if (e.getClickCount() > 1) {
            setExpanded(!getExpanded());
            setSelected(true);
        }
    }

    public void jTextFieldShortDescription_focusLost(FocusEvent e) {
        jTextFieldShortDescription.setCaretPosition(0);

    }


    // *************************************************************************
    // Display the properties dialog for this question
    // *************************************************************************
    private void displayPropertiesDialog(MouseEvent e) {
        GenericDialogGC dialog = new GenericDialogGC();
        dialog.addPlugin(new PluginQuestionNodeMapping(getQuestion(), connModel), true);
        dialog.showModal((JFrame) getTopLevelComponent(this));
    }


    public boolean getIsSelected() {
        return selected;
    }


    // ****************************************************************************
    // Returns the short description of this question
    // ****************************************************************************
    public String toString() {
        return getQuestion().getName().getShortDescription();
    }


    // **********************************************************************************************
    // Returns an object array containing the name of a *connected* ExBN and a connected extended node,
    // plus a string desribing them, or the string 'No connected node' if one isn't found.
    // If returnValue[0] != null, then it is an ExBN
    // If returnValue[1] != null, then it is an extended node
    // **********************************************************************************************
    private Object[] deriveNameOfConnExNodeExBN() {
        ExtendedBN exBN;
        ExtendedNode exNode;
        Object[] returnValue = new Object[3];
        returnValue[0] = null; // ExBN reference (may be null)
        returnValue[1] = null; // Extended node reference (may be null)
        returnValue[2] = "No connected node"; // descriptive text to be shown on the label on the screen

        // Each missing link stops the lookup early. Whatever was found up to that point is kept,
        // so the label can show just the network name without a node.
        if (connModel != null) {

            try {
                if (question.getConnExtendedBNId() > -1) {
                    exBN = connModel.getExtendedBNList().getExtendedBN(question.getConnExtendedBNId());
                    if (exBN != null) {
                        returnValue[0] = exBN;
                        returnValue[2] = exBN.getName().getShortDescription();

                        if (question.getConnExtendedNodeId() > -1) {
                            exNode = exBN.getExtendedNode(question.getConnExtendedNodeId());
                            if (exNode != null) {
                                returnValue[1] = exNode;
                                returnValue[2] = ((String) returnValue[2]) + " / " + exNode.getName().getShortDescription();
                            }
                        }

                    }
                }


            } catch (ExtendedBNNotFoundException e) {
                // keep the values found so far
            } catch (ExtendedNodeNotFoundException e) {
                // keep the values found so far
            }
        }

        return returnValue;

    }

}
