/*
 * Builds a dialog panel that edits one Question: which risk object (ExtendedBN) and node it links
 * to, its short and long text, its visibility, whether its short text follows the node name, and
 * how it is answered. configureForObject copies the question into the controls, the combo
 * listeners update the pending selection fields as the user picks, and applyButtonPressed writes
 * the controls back and fires a question-changed event. Two flags coordinate this: UserModifying
 * mutes the item listeners during programmatic updates, and applying stops configureForObject from
 * reloading while values are being written. Listeners on the question and on its stored node
 * refresh the dialog until destroy removes them.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeAdapter;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeEvent;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.NumericalEN;
import uk.co.weltevik.minerva.model.questionnaire.Question;
import uk.co.weltevik.minerva.model.questionnaire.QuestionAdapter;
import uk.co.weltevik.minerva.model.questionnaire.QuestionEvent;
import uk.co.weltevik.minerva.model.scenario.ScenarioList;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Variable;

public class PluginQuestionNodeMapping extends GenericDialogPluginGC {

    /**
     * Set while writing to the question or while syncWithNodeName toggles the check box;
     * configureForObject does nothing and the sync click handler is ignored while it is true.
     */
    boolean applying = false;
    Question connQuestion = null;
    Model connModel = null;
    private ExtendedBN selectedExtendeBN = null;
    private ExtendedNode selectedExtendedNode = null;
    /**
     * Source of the answers copied into the question on apply: the question itself after
     * configureForObject, or a question generated from a node the user picks.
     */
    private Question templateQuestion = null;
    private boolean allowConnectionToNode = true;
    JLabel jLabelLinkToNodeHeading = new JLabel("Node Connection:");
    JLabel jLabelQuestionTextHeading = new JLabel("Text and Visibility:");
    JLabel jLabelAnswersHeading = new JLabel("Answers");

    JLabel jLabelLinkToExBN = new JLabel("Risk Object Name " + DOTTEDBUFFER);
    JLabel jLabelLinkToExNode = new JLabel("Node Name " + DOTTEDBUFFER);
    JLabel jLabelAnsweringMode = new JLabel("Answering Mode " + DOTTEDBUFFER);

    JComboBox jComboBoxLinkToExBN = new JComboBox();
    JComboBox jComboBoxLinkToExNode = new JComboBox();
    JComboBox jComboBoxAnsweringMode = new JComboBox();

    JLabel jLabelQuestionOutput = new JLabel("Connection Type " + DOTTEDBUFFER);
    JComboBox jComboBoxQuestionOutput = new JComboBox();

    JLabel jLabelExpressionVariable = new JLabel("Constant Name" + DOTTEDBUFFER);
    JComboBox jComboBoxExpressionVariable = new JComboBox();

    JLabel jLabelVisible = new JLabel("Visible " + DOTTEDBUFFER);
    JCheckBox jCheckBoxVisible = new JCheckBox();

    JLabel jLabelShortQuestion = new JLabel("Entry Name " + DOTTEDBUFFER);
    JLabel jLabelLongQuestion = new JLabel("Entry Text " + DOTTEDBUFFER);

    JLabel jLabelSyncShortQuesrionToNodeName = new JLabel("Sync to Node Name " + DOTTEDBUFFER);
    JTextField jTextFieldShortQuestion = new JTextField();
    JTextArea jTextAreaLongDescription = new JTextArea();
    JCheckBox jCheckBoxSyncShortQuesrionToNodeName = new JCheckBox();
    JScrollPane jscrollForTextArea = new JScrollPane(jTextAreaLongDescription,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

    private static int rowHieght = 17;
    /**
     * Holds an answering mode combo index: 0 numerically, 1 by selection, 2 unanswerable.
     */
    private int answerMode = 1;
    /**
     * These values are also indices into the connection type combo, whose item 0 is Observation
     * and whose item 1, present only for nodes with expression variables, is Constant.
     */
    private static final int QUESTION_OUTPUT_TYPE_OBSERVATION = 0;
    private static final int QUESTION_OUTPUT_TYPE_EXPRESSION_VARIABLE = 1;
    private int questionOutputType = QUESTION_OUTPUT_TYPE_OBSERVATION;
    /**
     * Cleared during programmatic updates so the item handlers skip their work; each handler
     * checks it before acting.
     */
    private boolean UserModifying = true;
    private ExtendedNodeAdapter extendedNodeApter = null;
    /**
     * The node the extended node listener was added to, kept so destroy detaches from that node
     * even if the selection has since changed.
     */
    private ExtendedNode listenedExtendedNode = null;
    private QuestionAdapter questionAdapter = null;

    public PluginQuestionNodeMapping(Question connQuestion, Model connModel) {
        try {
            this.connQuestion = connQuestion;
            this.connModel = connModel;

            icon = new ImageIcon(PluginCOApperance.class.getResource("images/question_editor.gif"));
            rollOverIcon = new ImageIcon(PluginCOApperance.class.getResource("images/question_editor.gif"));
            // jbInit needs connModel already set because it fills the risk object combo from it,
            // and configureForObject then needs the controls that jbInit created.
            jbInit();
            this.setTitle("Risk Table Entry");
            configureForObject();
            saveConfig();

            // Add extended node listener to the connected node
            extendedNodeApter = new ExtendedNodeAdapter() {
                public void extendedNodeStatesReplaced(ExtendedNodeEvent ene) {
                    configureForObject();
                }
            };
            // This looks up the node stored on the question, not the one picked in the dialog.
            // The node is kept so destroy can remove the node listener from it.
            ExtendedBN ebn = connModel.getExtendedBNList().getExtendedBN(connQuestion.getConnExtendedBNId());
            ExtendedNode exNode = ebn.getExtendedNode(connQuestion.getConnExtendedNodeId());
            exNode.addExtendedNodeListener(extendedNodeApter);
            listenedExtendedNode = exNode;

            // Reached only when both lookups succeed; a missing risk object or node ends
            // construction in the empty catch, with neither listener registered.
            questionAdapter = new QuestionAdapter() {
                public void questionChanged(QuestionEvent qe) {
                    configureForObject();
                }
            };
            connQuestion.addQuestionListener(questionAdapter);
        } catch (ExtendedBNNotFoundException | ExtendedNodeNotFoundException e1) {
        }
    }

    @Override
    void jbInit() {
        super.jbInit();

        add(jLabelLinkToNodeHeading);
        jLabelLinkToNodeHeading.setFont(new java.awt.Font("Dialog", Font.BOLD, 12));

        add(jLabelLinkToExBN);
        jLabelLinkToExBN.setFont(new Font("Dialog", 0, 11));
        add(jComboBoxLinkToExBN);
        jComboBoxLinkToExBN.setBorder(BorderFactory.createLineBorder(GenericDialogGC.borderColour));
        jComboBoxLinkToExBN.setForeground(Color.blue);
        // Listeners are attached at the end of jbInit, so filling this combo here runs no handler.
        populateExtendedBNcombobox(connModel);

        add(jLabelLinkToExNode);
        jLabelLinkToExNode.setFont(new Font("Dialog", 0, 11));
        add(jComboBoxLinkToExNode);
        jComboBoxLinkToExNode.setBorder(BorderFactory.createLineBorder(GenericDialogGC.borderColour));
        jComboBoxLinkToExNode.setForeground(Color.blue);

        setUpLabel(this, jLabelQuestionOutput, 0);
        setUpComboBox(this, jComboBoxQuestionOutput, 0);
        // With no node yet, only Observation is offered, and questionOutputType, still 0, selects
        // it.
        configureQuestionOutPutDropDown(null);

        setUpLabel(this, jLabelExpressionVariable, 0);
        setUpComboBox(this, jComboBoxExpressionVariable, 0);

        add(jLabelQuestionTextHeading);
        jLabelQuestionTextHeading.setFont(new java.awt.Font("Dialog", Font.BOLD, 12));

        setUpLabel(this, jLabelVisible, 0);
        setUpCheckBox(this, jCheckBoxVisible);

        add(jLabelShortQuestion);
        jLabelShortQuestion.setFont(new Font("Dialog", 0, 11));
        add(jTextFieldShortQuestion);
        jTextFieldShortQuestion.setBorder(BorderFactory.createLineBorder(GenericDialogGC.borderColour));
        jTextFieldShortQuestion.setForeground(Color.blue);

        add(jLabelSyncShortQuesrionToNodeName);
        jLabelSyncShortQuesrionToNodeName.setFont(new Font("Dialog", 0, 11));
        setUpCheckBox(this, jCheckBoxSyncShortQuesrionToNodeName);

        add(jLabelLongQuestion);
        jLabelLongQuestion.setFont(new Font("Dialog", 0, 11));

        jTextAreaLongDescription.setForeground(Color.blue);
        jTextAreaLongDescription.setFont(new Font("Dialog", 0, 11));
        jTextAreaLongDescription.setLineWrap(true);

        // Traversal key sets 0 and 1 are forward and backward; null makes the text area inherit
        // them from its container, so Tab moves focus instead of inserting a tab.
        jTextAreaLongDescription.setFocusTraversalKeys(0, null);
        jTextAreaLongDescription.setFocusTraversalKeys(1, null);
        add(jscrollForTextArea);
        jscrollForTextArea.setBorder(BorderFactory.createLineBorder(GenericDialogGC.borderColour));

        add(jLabelAnswersHeading);
        jLabelAnswersHeading.setFont(new java.awt.Font("Dialog", Font.BOLD, 12));

        add(jLabelAnsweringMode);
        jLabelAnsweringMode.setFont(new java.awt.Font("Dialog", 0, 11));
        add(jComboBoxAnsweringMode);
        jComboBoxAnsweringMode.setBorder(BorderFactory.createLineBorder(GenericDialogGC.borderColour));
        jComboBoxAnsweringMode.setForeground(Color.blue);
        // Item order matters: the selected index is stored directly as the question's recommended
        // answering mode, and 3, outside this list, is kept for constant answers.
        jComboBoxAnsweringMode.addItem("Numerically");
        jComboBoxAnsweringMode.addItem("By Selection");
        jComboBoxAnsweringMode.addItem("Unanswerable");

        jComboBoxAnsweringMode.setSelectedIndex(1);

        // Setup all listeners
        jComboBoxLinkToExBN.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                jComboBoxLinkToExBN_itemStateChanged(e);
            }
        });

        jComboBoxAnsweringMode.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                jComboBoxAnsweringMode_itemStateChanged(e);
            }
        });

        jComboBoxQuestionOutput.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                jComboBoxQuestionOutput_itemStateChanged(e);
            }
        });

        jComboBoxLinkToExNode.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                jComboBoxLinkToExNode_itemStateChanged(e);
            }
        });

        jComboBoxExpressionVariable.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                jComboBoxExpressionVariable_itemStateChanged(e);
            }
        });

        // A mouse listener reacts only to clicks, not to setSelected calls made in code.
        jCheckBoxSyncShortQuesrionToNodeName.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                jCheckBoxSyncShortQuesrionToNodeName_mouseClicked(e);
            }
        });
    }

    @Override
    public void resizeContents() {
        if (preResizeCodeProcessing()) {
            // Rows stack from y = 30, each advancing by TOGGLE_BUTTON_SIZE + BUFFER; controls take
            // the width left after the label, the margin, the indent and a 10 pixel gap.
            int nexttop = 30;
            int comboboxWidth = 0;
            int labelWidth = 130;
            comboboxWidth = getPanelWidth() -
                    (labelWidth + LEFT_MARGIN + 10 +
                            SUBSECTION_INDENT);
            jLabelLinkToNodeHeading.reshape(LEFT_MARGIN, nexttop, labelWidth, rowHieght);
            nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;

            // Hidden rows are minimised and do not advance nexttop, so the rows below them move
            // up.
            if (allowConnectionToNode) {
                jLabelLinkToExBN.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop, labelWidth, rowHieght);
                jComboBoxLinkToExBN.reshape(getRight(jLabelLinkToExBN), nexttop, comboboxWidth, rowHieght);
                nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;

                jLabelLinkToExNode.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop, labelWidth, rowHieght);
                jComboBoxLinkToExNode.reshape(getRight(jLabelLinkToExNode), nexttop, comboboxWidth, rowHieght);
                nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
            } else {
                GUIComponent.minimiseComponent(jLabelLinkToExBN);
                GUIComponent.minimiseComponent(jComboBoxLinkToExBN);

                GUIComponent.minimiseComponent(jLabelLinkToExNode);
                GUIComponent.minimiseComponent(jComboBoxLinkToExNode);
            }

            // Adjust as required for question output

            jLabelQuestionOutput.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop, labelWidth, rowHieght);
            jComboBoxQuestionOutput.reshape(getRight(jLabelQuestionOutput), nexttop, comboboxWidth, rowHieght);
            nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;

            // The variable row is laid out only for constant answers.
            if (questionOutputType == QUESTION_OUTPUT_TYPE_EXPRESSION_VARIABLE) {
                jLabelExpressionVariable.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop, labelWidth, rowHieght);
                jComboBoxExpressionVariable.reshape(getRight(jLabelExpressionVariable), nexttop, comboboxWidth, rowHieght);
                nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
            } else {
                GUIComponent.minimiseComponent(jLabelExpressionVariable);
                GUIComponent.minimiseComponent(jComboBoxExpressionVariable);
            }

            jLabelQuestionTextHeading.reshape(LEFT_MARGIN, nexttop, getPanelWidth() - LEFT_MARGIN, rowHieght);
            nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;

            jLabelVisible.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop, labelWidth, rowHieght);
            jCheckBoxVisible.setLocation(getRight(jLabelVisible), nexttop);
            nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;

            jLabelSyncShortQuesrionToNodeName.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop, labelWidth, rowHieght);
            jCheckBoxSyncShortQuesrionToNodeName.setLocation(getRight(jLabelSyncShortQuesrionToNodeName), nexttop);
            nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;

            jLabelShortQuestion.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop, labelWidth, rowHieght);
            jTextFieldShortQuestion.reshape(getRight(jLabelShortQuestion), nexttop, comboboxWidth, rowHieght);
            nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;

            jLabelLongQuestion.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop, labelWidth, rowHieght);
            // The long text area is a fixed 80 pixels tall, so nexttop advances by 80 rather than
            // by a row height.
            jscrollForTextArea.reshape(getRight(jLabelLongQuestion), nexttop, comboboxWidth, 80);
            nexttop = nexttop + 80 + BUFFER;

            jLabelAnswersHeading.reshape(LEFT_MARGIN, nexttop, labelWidth, rowHieght);
            nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;

            jLabelAnsweringMode.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop, labelWidth, rowHieght);
            jComboBoxAnsweringMode.reshape(getRight(jLabelAnsweringMode), nexttop, comboboxWidth, rowHieght);
            nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;

            // Lay out again if post-resize processing asks for it
            if (postResizeProcessing())
                resizeContents();
        }
    }

    @Override
    protected boolean applyButtonPressed() {
        // Held true until after fireQuestionChanged, so the dialog's own question listener reaches
        // configureForObject, which returns at once instead of reloading the controls mid-write.
        applying = true;

        connQuestion.setSyncToConnectedNodeName(jCheckBoxSyncShortQuesrionToNodeName.isSelected());
        connQuestion.setVisible(jCheckBoxVisible.isSelected());

        // The name object is read, changed and set back, so both descriptions go through the
        // question's setter.
        NameDescription nd = connQuestion.getName();
        nd.setShortDescription(jTextFieldShortQuestion.getText());
        nd.setLongDescription(jTextAreaLongDescription.getText());
        connQuestion.setName(nd);

        // With no risk object, the risk object id becomes -1 and the answers are emptied; with a
        // risk object but no node, the node id becomes -1 and the answers are emptied.
        if (selectedExtendeBN != null) {
            connQuestion.setConnExtendedBNId(selectedExtendeBN.getId());

            if (selectedExtendedNode != null) {
                connQuestion.setConnExtendedNodeId(selectedExtendedNode.getId());

                // Observation stores the answering mode combo index (0 to 2); any other type is a
                // constant answer, stored as mode 3.
                switch (questionOutputType) {
                    case QUESTION_OUTPUT_TYPE_OBSERVATION:
                        connQuestion.setRecommendedAnsweringMode(jComboBoxAnsweringMode.getSelectedIndex());
                        break;
                    default:
                        ScenarioList scenarioList = connModel.getScenarioList();
                        if (scenarioList == null) {
                            // Can set without issue
                        } else {
                            List observations = new ArrayList<>();
                            observations = scenarioList.getObservationsButNotExpressionVariablesConnectedToExtendedNode(selectedExtendedNode.getId());
                            // Refusing returns false and leaves the values already written above
                            // (sync flag, visibility, names and both ids) in place, without firing
                            // a change event.
                            if (!observations.isEmpty() && observations != null) {
                                JOptionPane.showMessageDialog(this, "Cannot answer using constant value because observations already set on this node.\nRecommend removing observations on all scenarios if you want to use constant as answer mode.", "Cannot set connection type as constant", JOptionPane.ERROR_MESSAGE);
                                applying = false;
                                return false;
                            }
                        }
                        connQuestion.setRecommendedAnsweringMode(3);

                        String variableName = (String) jComboBoxExpressionVariable.getSelectedItem();
                        // A null selection, as with an empty variable combo, leaves the stored
                        // variable name unchanged.
                        if (variableName != null) connQuestion.setExpressionVariableName(variableName);
                        break;
                }

                // Answers come from the template question: the question's own answers, or those
                // generated for a newly picked node.
                connQuestion.setAnswers(templateQuestion.getAnswers());
            } else {
                // No node selected.
                connQuestion.setConnExtendedNodeId(-1);
                connQuestion.setAnswers(new ArrayList<>());
            }
        } else {
            // No risk object selected.
            connQuestion.setConnExtendedBNId(-1);
            connQuestion.setAnswers(new ArrayList<>());
        }

        connQuestion.fireQuestionChanged(connQuestion);
        applying = false;
        return true;
    }

    private void populateExtendedBNcombobox(Model selModel) {
        jComboBoxLinkToExBN.removeAllItems();
        // The placeholder at index 0 shifts every risk object by one, so combo index i refers to
        // list index i - 1; the handlers and configureForObject rely on this.
        jComboBoxLinkToExBN.addItem("<None specified>");

        List extendedBNs = selModel.getExtendedBNList().getExtendedBNs();

        for (int i = 0; i < extendedBNs.size(); i++) {
            ExtendedBN exBN = (ExtendedBN) extendedBNs.get(i);
            jComboBoxLinkToExBN.addItem(exBN);
        }

    }

    private void populateExtendedNodeComboBox(ExtendedBN exBN) {
        jComboBoxLinkToExNode.removeAllItems();
        jComboBoxLinkToExNode.addItem("<None specified>");

        List exNodes = exBN.getExtendedNodes();

        for (int i = 0; i < exNodes.size(); i++) {
            ExtendedNode exNode = (ExtendedNode) exNodes.get(i);
            // Items are display strings, not nodes, so a selection is resolved by its index into
            // exBN.getExtendedNodes(), which must keep the same order.
            jComboBoxLinkToExNode.addItem(exNode.getConnNodeId() + " - (" + exNode.getName().getShortDescription() + ")");
        }

    }

    public boolean isAllowConnectionToNode() {
        return allowConnectionToNode;
    }

    public void setAllowConnectionToNode(boolean allowConnectionToNode) {
        this.allowConnectionToNode = allowConnectionToNode;
        // Lays the panel out again so the risk object and node rows are shown or minimised.
        this.resizeContents();
    }

    private int getQuestionOutputType() {
        return questionOutputType;
    }

    private void setQuestionOutputType(int questionOutputType) {
        // IF as expression variable, setup generic answer options
        this.questionOutputType = questionOutputType;
        if (questionOutputType == QUESTION_OUTPUT_TYPE_EXPRESSION_VARIABLE) {
            // Override all answering params

            syncWithNodeName(false);
            // For constants the answer mode is forced to numeric (0), the mode combo is locked,
            // and the short text takes the chosen variable name, so it no longer follows the node
            // name.
            setAnswerMode(0);
            jComboBoxAnsweringMode.setSelectedIndex(0);
            jComboBoxAnsweringMode.setEnabled(false);
            jTextFieldShortQuestion.setText((String) jComboBoxExpressionVariable.getSelectedItem());
        } else {
            // Sync is turned back on only for user changes; when configureForObject calls this
            // with UserModifying false, the question's stored sync flag is kept.
            if (UserModifying) syncWithNodeName(true);
            jComboBoxAnsweringMode.setEnabled(true);
            // A non-numerical node, or no node at all since null is not a NumericalEN, defaults
            // back to By Selection; a numerical node keeps its current mode.
            if (!(selectedExtendedNode instanceof NumericalEN)) {
                jComboBoxAnsweringMode.setSelectedIndex(1);
            }
        }

        this.resizeContents();
    }

    void jComboBoxAnsweringMode_itemStateChanged(ItemEvent e) {
        // Programmatic selections made with UserModifying false leave answerMode for the caller to
        // set, as configureForObject does.
        if (UserModifying) setAnswerMode(jComboBoxAnsweringMode.getSelectedIndex());
    }

    void jComboBoxQuestionOutput_itemStateChanged(ItemEvent e) {
        if (UserModifying) setQuestionOutputType(jComboBoxQuestionOutput.getSelectedIndex());
    }

    public int getAnswerMode() {
        return answerMode;
    }

    public void setAnswerMode(int answerMode) {
        this.answerMode = answerMode;
        this.resizeContents();
    }

    void jComboBoxLinkToExBN_itemStateChanged(ItemEvent e) {
        if (UserModifying) {
            jComboBoxLinkToExNode.removeAllItems();
            // Example: with three risk objects, combo index 2 loads list element 1, while index 0,
            // the placeholder, clears the risk object.
            int selectedIndex = jComboBoxLinkToExBN.getSelectedIndex();
            if (selectedIndex > 0) {
                ExtendedBN exBN = (ExtendedBN) connModel.getExtendedBNList().getExtendedBNs().get(selectedIndex - 1);
                // AVOID EVENT Bubbling
                UserModifying = false;
                populateExtendedNodeComboBox(exBN);
                UserModifying = true;
                // Set only after the node list has been refilled with the handlers muted; the node
                // handler reads this field to resolve its indices.
                selectedExtendeBN = exBN;
            } else {
                selectedExtendeBN = null;
                // With no risk object, the connection type list falls back to Observation only.
                configureQuestionOutPutDropDown(null);
            }
        }
    }

    private void jCheckBoxSyncShortQuesrionToNodeName_mouseClicked(MouseEvent e) {
        // Ignored while applying, when syncWithNodeName itself is changing the check box.
        if (!applying) syncWithNodeName(jCheckBoxSyncShortQuesrionToNodeName.isSelected());
    }

    /**
     * Regenerates the template question from the selected node, resets the short text to the node
     * name and sets the force-update-on-apply flag; it does nothing when no node is selected.
     */
    private void jLabelforceReMap_mouseClicked(MouseEvent e) {
        ExtendedNode exNode = selectedExtendedNode;
        if (exNode != null) {
            // Build a template question from the node
            templateQuestion = Model.generateQuestionFromNode(selectedExtendeBN, exNode);

            // reset to correct text.
            jTextFieldShortQuestion.setText(exNode.getName().getShortDescription());

            setForceUpdateOnIsApply(true);
        }
    }

    /**
     * Ticks or clears the sync check box and locks the short text while it is synced, copying the
     * node's short name when a node is selected; unticking leaves the text as it is but editable.
     * applying is raised meanwhile so configureForObject and the sync click handler stay idle.
     */
    private void syncWithNodeName(boolean value) {
        applying = true;
        jCheckBoxSyncShortQuesrionToNodeName.setSelected(value);
        jTextFieldShortQuestion.setEnabled(!value);
        if (selectedExtendedNode != null && value) {
            jTextFieldShortQuestion.setText(selectedExtendedNode.getName().getShortDescription());
        }
        applying = false;
    }

    /**
     * Example: node combo index 3 maps to node 2 of the selected risk object, and the template
     * question built from it supplies the answers on apply. The connection type list is rebuilt
     * before selectedExtendedNode is updated.
     */
    void jComboBoxLinkToExNode_itemStateChanged(ItemEvent e) {
        if (UserModifying) {
            if (jComboBoxLinkToExNode.getSelectedIndex() > 0) {
                ExtendedNode exNode = (ExtendedNode) selectedExtendeBN.getExtendedNodes()
                        .get(jComboBoxLinkToExNode.getSelectedIndex() - 1);

                templateQuestion = Model.generateQuestionFromNode(selectedExtendeBN, exNode);
                jTextFieldShortQuestion.setText(exNode.getName().getShortDescription());
                configureQuestionOutPutDropDown(exNode);
                selectedExtendedNode = exNode;
            } else {
                selectedExtendedNode = null;
            }
        }
    }

    void jComboBoxExpressionVariable_itemStateChanged(ItemEvent e) {
        if (UserModifying) {
            // Each variable name the user picks replaces the short text.
            jTextFieldShortQuestion.setText((String) jComboBoxExpressionVariable.getSelectedItem());
        }
    }

    /**
     * Rebuilds the connection type list: Observation always, plus Constant only for a node with at
     * least one expression variable, in which case the variable combo is filled with the
     * question's stored name preselected. Clearing and refilling fire the combo's item listener,
     * which acts only while UserModifying is true.
     */
    private void configureQuestionOutPutDropDown(ExtendedNode exNode) {
        jComboBoxQuestionOutput.removeAllItems();
        jComboBoxQuestionOutput.addItem("Observation");
        // Evaluate how many expression variables are linked to the node
        // IF >= 1: add options

        if (exNode != null && exNode.getExpressionVariables().size() >= 1) {
            jComboBoxQuestionOutput.addItem("Constant");
            populateExpressionBox(exNode, connQuestion.getExpressionVariableName());
        }
        // Select Correct Item
        jComboBoxQuestionOutput.setSelectedIndex(questionOutputType);
    }

    @Override
    public void configureForObject() {
        if (!applying) {
            // Mutes the item handlers while the controls are filled; it is set back to true at the
            // end, even when the risk object lookup fails.
            UserModifying = false;
            // Set up all the drop down boxes

            jTextFieldShortQuestion.setText(connQuestion.getName().getShortDescription());
            jTextAreaLongDescription.setText(connQuestion.getName().getLongDescription());

            jCheckBoxSyncShortQuesrionToNodeName.setSelected(connQuestion.isSyncToConnectedNodeName());
            syncWithNodeName(connQuestion.isSyncToConnectedNodeName());
            jCheckBoxVisible.setSelected(connQuestion.getVisible());

            // Mode 3 marks a constant answer; any other mode means the question answers as an
            // observation.
            if (connQuestion.getRecommendedAnsweringMode() == 3) {
                setQuestionOutputType(QUESTION_OUTPUT_TYPE_EXPRESSION_VARIABLE);
            } else {
                setQuestionOutputType(QUESTION_OUTPUT_TYPE_OBSERVATION);
            }

            // Until the user picks a node, apply copies the question's own answers back to it.
            templateQuestion = connQuestion;

            try {
                if (connQuestion.getConnExtendedBNId() > -1) {

                    ExtendedBN exBN = connModel.getExtendedBNList().getExtendedBN(connQuestion.getConnExtendedBNId());

                    if (exBN != null) {
                        int indexOf = connModel.getExtendedBNList().getExtendedBNs().indexOf(exBN);
                        // indexOf gives -1 for a risk object not in the list, which lands on the
                        // placeholder at 0; otherwise the +1 skips the placeholder.
                        jComboBoxLinkToExBN.setSelectedIndex(indexOf + 1);

                        populateExtendedNodeComboBox(exBN);

                        selectedExtendeBN = exBN;

                        // If the question's node is not in this risk object, the catch skips the
                        // rest, leaving the node combo on the placeholder it selected when it was
                        // refilled.
                        try {
                            ExtendedNode exNode = exBN.getExtendedNode(connQuestion.getConnExtendedNodeId());
                            indexOf = exBN.getExtendedNodes().indexOf(exNode);

                            jComboBoxLinkToExNode.setSelectedIndex(indexOf + 1);

                            int mode = 0;
                            // The mode combo has three items (0 to 2), so constant mode 3 is shown
                            // as 0; passing 3 to setSelectedIndex would throw
                            // IllegalArgumentException.
                            if (connQuestion.getRecommendedAnsweringMode() == 3) {
                                mode = 0;
                            } else {
                                mode = connQuestion.getRecommendedAnsweringMode();
                            }

                            jComboBoxAnsweringMode.setSelectedIndex(mode);
                            setAnswerMode(mode);

                            configureQuestionOutPutDropDown(exNode);

                            selectedExtendedNode = exNode;
                        } catch (ExtendedNodeNotFoundException e) {
                        }

                    }
                }
            } catch (ExtendedBNNotFoundException e) {
                // A failed risk object lookup is reported on the environment's error stream, and
                // the link combos keep their previous contents.
                e.printStackTrace(Environment.err());
            }

            UserModifying = true;
        }
    }

    /**
     * Fills the variable combo with the node's variable names and selects the one matching
     * selParamter, ignoring case; if several match, the last one wins, and with no match the combo
     * keeps the first item it selected when filled. Example: names Rate and rate with selParamter
     * RATE select index 1.
     */
    private void populateExpressionBox(ExtendedNode exNode, String selParamter) {
        // Mutes the variable handler so filling the combo does not overwrite the short text; the
        // flag is set to true on exit, whatever it was on entry.
        UserModifying = false;
        jComboBoxExpressionVariable.removeAllItems();
        int selIndex = -1;
        List expressionParameters = exNode.getExpressionVariables().getVariables();

        for (int i = 0; i < expressionParameters.size(); i++) {
            Variable v = (Variable) expressionParameters.get(i);
            jComboBoxExpressionVariable.addItem(v.getName());
            if (selParamter != "") {
                if (v.getName().equalsIgnoreCase(selParamter)) selIndex = i;
            }

        }
        if (selIndex > -1) jComboBoxExpressionVariable.setSelectedIndex(selIndex);
        UserModifying = true;
    }

    public ExtendedNode getNode() {
        return selectedExtendedNode;
    }

    public void setNode(ExtendedNode node) {
        // Changes only the field; the node combo and the template question are left as they are.
        selectedExtendedNode = node;
    }


    /***
     * @return the Question edited by this dialog
     */
    public Question getConnQuestion() {
        return connQuestion;
    }

    /***
     * Tidies up by removing listeners and releasing all object references
     */
    @Override
    public void destroy() {
        // Destroy all listeners and null all object references.
        if (connQuestion != null) connQuestion.removeQuestionListener(questionAdapter);
        // The listener is removed from the node it was added to, not from the current selection.
        if (listenedExtendedNode != null) listenedExtendedNode.removeExtendedNodeListener(extendedNodeApter);
        listenedExtendedNode = null;

        // configureForObject and applyButtonPressed both need connQuestion, so neither can run
        // after this.
        connQuestion = null;
        connModel = null;
        selectedExtendeBN = null;
        selectedExtendedNode = null;
        templateQuestion = null;
        extendedNodeApter = null;
        questionAdapter = null;
    }
}
