/*
 * Edits the states of one network node inside a generic dialog, using a control layout chosen by
 * nodeTypeClass, which can differ from the node's own class while the user is switching type.
 * Construction builds every control for every type once and registers each in allComponents. A
 * type change, from this dialog's combo via nodeTypeModified or from another plugin via
 * nodeTypeChanged, minimises them all, lets one initalise method position the relevant ones, then
 * fills them from the node through configureForObject. Apply goes through applyButtonPressed to
 * one apply method per type, which builds a DataSet, rejects bad or duplicate input with a message
 * dialog, and hands the set to the network through applyNodeStates. Interval types are edited in
 * the inner ExtendedStatesDisplay, whose per-state lists stay aligned by index and whose infinity
 * placeholders are refreshed after edits that change its rows.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelEvent;
import uk.co.weltevik.minerva.model.extendedbn.BooleanEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.DiscreteRealEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeCreationException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.LabelledEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * Each instance serves one node. Its Swing components are created as field initialisers and only
 * positioned later, so the order in which jbInit and the initalise methods run decides what the
 * user sees.
 */
public class PluginNodeStatesGenerator extends GenericDialogPluginGC

{

    private Model model;

    private ExtendedBN bn;

    private ExtendedNode node;

    /**
     * Properties plugin whose listener list this dialog joins through setExnPlugin; it stays null
     * until that call and is cleared by destroy.
     */
    private PluginExNodeProperties exnPlugin = null;

    /**
     * Consulted by regenerateAllNPTs before the network regenerates any table itself, so it must
     * be set through setNPTEditorPlugin before that method runs.
     */
    private PluginNPTEditor nptEditorPlugin = null;

    /**
     * Node type the controls are laid out and applied for. It starts as the node's class, changes
     * as soon as the user picks another type, and applyNodeStates compares it with the node's
     * class to choose between replacing states and converting the node.
     */
    private Class nodeTypeClass = null;

    /**
     * True only while nodeTypeChanged selects an entry in the type combo itself, so the combo's
     * item listener does not call nodeTypeModified and fire the change back to the plugin that
     * reported it.
     */
    private boolean manuallyModifyNodeType = false;

    /**
     * Text for the read-only instruction area; each initalise method puts one of these strings
     * into jTextAreaInst and sizes the area to fit it.
     */
    private static final String labelledInstructions = "Labelled nodes can have "

    + "any number of states. Each state must be an alpha-numeric string "

    + "and should be entered in the text area below. Each line of the text "

    + "area represents an individual state and empty lines will be removed "

    + "once the 'Apply' button is pressed.";

    private static final String discreteRealInstructions = "Discrete Real nodes can have "

    + "any number of states. Each state must be a positive or negative real number "

    + "and should be entered in the text area below. Each line of the text "

    + "area represents an individual state and empty lines will be removed "

    + "once the 'Apply' button is pressed.";

    private static final String booleanInstructions = "Boolean nodes will only have "

    + "two states e.g. 'Yes' and 'No' or 'True' and 'False'. Although these options "

    + "are available from the drop-down box below, any two names can be used. By "

    + "selecting 'Customised' from the drop down menu, you can enter your own named "

    + "Boolean states in the fields below the drop-down box. One of the states must "

    + "represent the positive outcome (e.g. 'True') and the other the negative (e.g. 'False').";

    private static final String discreteIntegerInstructions = "Discrete Integer nodes "

    + "will have x integer states between the start and end values, where x is the "

    + "difference between the two values. These start and end integers should be entered "

    + "in the appropriate field below and can be either positive or negative.";

    private static final String rankedInstructions = "Ranked nodes can have "

    + "any number of states. Each state must be an alpha-numeric string "

    + "and should be entered in the text area below. Each line of the Text Area "

    + "represents an individual state and empty lines will be removed "

    + "once the 'Apply' button is pressed.\n\n"

    + "Some default state sets are provided. Should you wish to use one of "

    + "these, simply select it from the Ranked type combo box below. Once "

    + "the type is selected, the states will be fully displayed in the text area.";

    /**
     * Every top-level control added by jbInit; minimiseAllComponents shrinks each one, so an
     * initalise method only has to reshape the controls its type shows and the rest stay hidden.
     */
    private List allComponents = new ArrayList();

    // Start members relating to Boolean node states

    public static final String BOOLEAN_YES_NO = "Yes/No";

    public static final String BOOLEAN_TRUE_FALSE = "True/False";

    public static final String BOOLEAN_CUSTOM = "Customised";

    /**
     * Entries of the Boolean combo; configureBooleanTextFields compares the selected item with
     * these constants to decide which names to show and whether they can be edited.
     */
    private String[] booleanValues = { BOOLEAN_YES_NO, BOOLEAN_TRUE_FALSE,
            BOOLEAN_CUSTOM };

    // End members relating to Boolean node states

    // Start members relating to duplicate data points

    private static final int DUPLICATE_DP_VALUE = 0;

    /**
     * Modes for checkForDuplicateStates: VALUE compares numeric values, NAME compares labels
     * ignoring case, BOUNDS compares both ends of interval data points.
     */
    private static final int DUPLICATE_DP_NAME = 1;

    private static final int DUPLICATE_DP_BOUNDS = 2;

    // End members relating to duplicate data points

    // Start members relating to Change listeners

    private boolean dontFireRankedSelectionChanged = false;

    /**
     * Set around a programmatic setSelected on the Ranked or Boolean combo so its listener does
     * not overwrite the text just loaded from the node with a default set.
     */
    private boolean dontFireBooleanSelectionChanged = false;

    // End members relating to listeners

    // Start Generic Design Specific Members

    JLabel jLabelNodeType = new JLabel("Node Type "
            + DOTTEDBUFFER);

    /**
     * Filled with the concrete type names; nodeTypeModified maps the selected string back to a
     * class through ExtendedNode.getConcreteNodeType, so both lists must come from the same
     * source.
     */
    JComboBox jComboBoxStateNodeType = new JComboBox(ExtendedNode
            .getConcreteNodeTypeNames());

    JLabel jLabelNodeState = new JLabel("Node States");

    /**
     * Infinity checkboxes for interval types; their listeners pass true to the display so that
     * unticking one also removes the end state it covered.
     */
    JCheckBox jCheckBoxNegInf = new JCheckBox();

    JLabel jLabelNegInf = new JLabel();

    JCheckBox jCheckBoxPosInf = new JCheckBox();

    JLabel jLabelPosInf = new JLabel();

    /**
     * Read-only wrapped area showing the instructions for the current type; jbInit makes it
     * borderless and transparent so it reads like a label.
     */
    JTextArea jTextAreaInst = new JTextArea();

    // End Generic Design Specific Members

    // Start Members Specific to Labelled Nodes

    JLabel jLabelStates = new JLabel("States " + DOTTEDBUFFER);

    /**
     * One state per line for Labelled and Discrete Real nodes; the apply methods split its text on
     * newlines and rewrite it after cleaning.
     */
    JTextArea jTextAreaStates = new JTextArea();

    JScrollPane jScrollPaneLabelled = new JScrollPane(jTextAreaStates,

    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,

    JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    /**
     * Icons for the Discrete Real wizard button and the arrow placed before it, loaded in jbInit
     * from the class's resource folder.
     */
    ImageIcon stateWizardArrowEnd = null;

    JLabel jLabelStateWizardArrowEnd = new JLabel();

    ImageIcon stateWizardIcon = null;

    JButton wizardButton = new JButton();

    // End Members Specific to Labelled Nodes

    // Start Members Specific to Discrete Int Nodes

    JLabel jLabelStartValue = new JLabel("Start Value "
            + DOTTEDBUFFER);

    /**
     * Start and end integers for the Discrete Integer layout; applyDiscreteIntNodeType parses them
     * with new Integer, so only plain whole numbers are accepted.
     */
    JTextField jTextFieldStartValue = new JTextField();

    JLabel jLabelEndValue = new JLabel("End Value "
            + DOTTEDBUFFER);

    JTextField jTextFieldEndValue = new JTextField();

    // End Members Specific to Discrete Int Nodes

    // Start Members Specific to Boolean Nodes

    JLabel jLabelBoolStates = new JLabel("State Options "
            + DOTTEDBUFFER);

    /**
     * Built from booleanValues, so it always offers the two fixed pairs and the Customised entry,
     * in that order.
     */
    JComboBox jComboBoxBoolStates = new JComboBox(booleanValues);

    JLabel jLabelPosOutcome = new JLabel("Positive Outcome "
            + DOTTEDBUFFER);

    JTextField jTextFieldPosOutcome = new JTextField();

    JLabel jLabelNegOutcome = new JLabel("Negative Outcome "
            + DOTTEDBUFFER);

    JTextField jTextFieldNegOutcome = new JTextField();

    // End Members Specific to Boolean Nodes

    // Start Members Specific to Ranked Nodes

    JLabel jLabelRankType = new JLabel("Type " + DOTTEDBUFFER);

    /**
     * Entries are added in jbInit as "first -> last (count)" from RankedEN.getDefaultStateNames;
     * configureRankedTextArea parses that exact format back into a default set.
     */
    JComboBox jComboBoxRankType = new JComboBox();

    boolean manuallyModifyingRankedType = false;

    JLabel jLabelRankStates = new JLabel("States "
            + DOTTEDBUFFER);

    JTextArea jTextAreaRankStates = new JTextArea();

    JScrollPane jScrollPaneRanked = new JScrollPane(jTextAreaRankStates,

    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,

    JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    // End Members Specific to Ranked Nodes

    // Start Members Specific to Continuous Interval Nodes

    BorderLayout bl = new BorderLayout();

    /**
     * Holds the current ExtendedStatesDisplay in its centre; the display is swapped for a new one
     * whenever the node's interval states are reloaded.
     */
    JPanel containerLeft = new JPanel(bl);

    BorderLayout b2 = new BorderLayout();

    /**
     * Created in jbInit and recreated after each interval apply or type change; for non-interval
     * types its constructor builds no rows, so its list-based methods are only reached from
     * interval layouts.
     */
    ExtendedStatesDisplay extendedStateDisplay;

    // End Members Specific to Continuous Interval Nodes

    ExtendedState selectedExtendedState = null;

    JLabel jlabelRemoveAllState = new JLabel();

    JLabel jlabelNoStatesToDisplay = new JLabel();

    JLabel jlabelHighlightInvalidStates = new JLabel();

    JLabel jLabelLowerBound = new JLabel("Lower Bound");

    JLabel jLabelUpperBound = new JLabel("Upper Bound");

    JLabel jLabelRange = new JLabel("Range");

    /**
     * True only while a type change that started in a type combo is being processed, either this
     * dialog's or, through nodeTypeChanged, the properties plugin's; Boolean setup and the
     * simulation-node hint read it.
     */
    boolean nodeTypeChangedbyComboBox = false;

    /**
     * Builds one dialog for node; title sets the plugin title field while the window title is
     * fixed to "Node States" below.
     */
    public PluginNodeStatesGenerator(String title, Model model, ExtendedBN bn,
            ExtendedNode node) {

        // Both icons are static fields of the base class, so every instance created afterwards
        // shares whatever this constructor assigns last.
        GenericDialogPluginGC.icon = new ImageIcon(
                PluginNodeStatesGenerator.class
                        .getResource("images/states.gif"));

        GenericDialogPluginGC.rollOverIcon = new ImageIcon(
                PluginNodeStatesGenerator.class
                        .getResource("images/states.gif"));

        this.model = model;

        this.bn = bn;

        this.node = node;

        this.title = title;

        // nodeTypeClass must be set before jbInit, because the ExtendedStatesDisplay created there
        // reads it to decide whether to build interval rows.
        this.nodeTypeClass = this.node.getClass();

        // Selecting the current type before jbInit attaches the combo's item listener means this
        // selection does not trigger nodeTypeModified.
        this.jComboBoxStateNodeType.setSelectedItem(ExtendedNode
                .getConcreteNodeName(this.nodeTypeClass));

        // A failure while building the controls is printed to the environment's error stream and
        // construction continues with whatever controls were created.
        try {

            jbInit();

        }

        catch (Exception e) {

            e.printStackTrace(Environment.err());

        }

        setTitle("Node States");

        // Records the configuration right after construction, so later comparisons start from the
        // untouched controls.
        this.saveConfig();

    }

    /**
     * Initialises the dialog
     */

    public void jbInit() {

        // Builds every control for every node type, stacking them down the panel with nexttop; the
        // type-specific initalise methods later replace these positions. Continuous nodes flagged
        // as simulation nodes get only a message label instead.
        super.jbInit();

        boolean simNode = false;

        if (node instanceof ContinuousEN) {

            ContinuousEN enode = (ContinuousEN) node;

            if (enode.isSimulationNode()) {

                simNode = true;

            }

        }

        if (!simNode) {

            // Starting y for the stacked layout; each row adds TOGGLE_BUTTON_SIZE plus BUFFER, so
            // the second row starts at 30 + TOGGLE_BUTTON_SIZE + BUFFER.
            int nexttop = 30;

            setUpLabel(this, jLabelNodeType, nexttop);

            allComponents.add(jLabelNodeType);

            setUpComboBox(this, jComboBoxStateNodeType, nexttop);

            // Swing raises itemStateChanged for the deselected and for the selected entry alike;
            // the flag set around nodeTypeModified lets Boolean setup and nodeTypeChanged's hint
            // tell a combo-driven change from a programmatic one.
            jComboBoxStateNodeType.addItemListener(new java.awt.event.ItemListener() {

                public void itemStateChanged(java.awt.event.ItemEvent arg0) {

                    // Skipped while nodeTypeChanged is itself selecting the entry, which keeps the
                    // two plugins from echoing type changes back and forth.
                    if (!manuallyModifyNodeType) {

                        nodeTypeChangedbyComboBox = true;

                        nodeTypeModified();

                        nodeTypeChangedbyComboBox = false;

                    }

                }

            });

            allComponents.add(jComboBoxStateNodeType);

            nexttop += TOGGLE_BUTTON_SIZE
                    + BUFFER;

            setUpTextArea(this, jTextAreaInst, nexttop);

            allComponents.add(jTextAreaInst);

            // Black text, no border, word wrap, no editing and no opaque background make the
            // instruction area read as a multi-line label.
            jTextAreaInst.setForeground(Color.black);

            jTextAreaInst.setBorder(null);

            jTextAreaInst.setLineWrap(true);

            jTextAreaInst.setWrapStyleWord(true);

            jTextAreaInst.setEditable(false);

            jTextAreaInst.setOpaque(false);

            nexttop += TOGGLE_BUTTON_SIZE
                    + BUFFER;

            // setUpCheckBox receives no row position; initaliseContinuousNodeType places the
            // checkbox beside its label later.
            setUpCheckBox(this, jCheckBoxNegInf);

            jCheckBoxNegInf
                    .addActionListener(new java.awt.event.ActionListener() {

                        public void actionPerformed(
                                java.awt.event.ActionEvent arg0) {

                            // true tells the display that the user changed the selection, so
                            // unticking removes the first state, while ticking may add a state
                            // below it.
                            extendedStateDisplay.negInfActionPerformed(true);

                        }

                    });

            allComponents.add(jCheckBoxNegInf);

            jLabelNegInf.setText("Make Lower Bound Negative Infinity");

            setUpLabel(this, jLabelNegInf, nexttop);

            allComponents.add(jLabelNegInf);

            nexttop += TOGGLE_BUTTON_SIZE
                    + BUFFER;

            setUpCheckBox(this, jCheckBoxPosInf);

            jCheckBoxPosInf
                    .addActionListener(new java.awt.event.ActionListener() {

                        public void actionPerformed(
                                java.awt.event.ActionEvent arg0) {

                            // Mirror of the negative case for the last state's upper bound.
                            extendedStateDisplay.posInfActionPerformed(true);

                        }

                    });

            allComponents.add(jCheckBoxPosInf);

            jLabelPosInf.setText("Make Upper Bound Positive Infinity");

            setUpLabel(this, jLabelPosInf, nexttop);

            allComponents.add(jLabelPosInf);

            nexttop += TOGGLE_BUTTON_SIZE
                    + BUFFER;

            // Start Members Specific to Labelled/DiscreteReal Nodes

            stateWizardArrowEnd = new ImageIcon(
                    PluginNodeStatesGenerator.class
                            .getResource("images/addStateArrowEnd.gif"));

            // Both wizard icons load through the class's getResource, so the image files must sit
            // in an images folder beside this class.
            stateWizardIcon = new ImageIcon(PluginNodeStatesGenerator.class
                    .getResource("images/stateWizardSingle.jpg"));

            jLabelStateWizardArrowEnd.setIcon(stateWizardArrowEnd);

            jLabelStateWizardArrowEnd.setSize(9, 16);

            jLabelStateWizardArrowEnd.setBorder(null);

            setUpLabel(this, jLabelStateWizardArrowEnd, nexttop);

            allComponents.add(jLabelStateWizardArrowEnd);

            // The wizard button is only positioned for Discrete Real nodes; in the other layouts
            // it stays minimised.
            wizardButton
                    .addActionListener(new java.awt.event.ActionListener() {

                        public void actionPerformed(java.awt.event.ActionEvent e) {

                            discreteRealWizard(e);

                        }

                    });

            wizardButton.setSize(16, 16);

            wizardButton.setName("DiscreteRealWizard");

            wizardButton.setIcon(stateWizardIcon);

            wizardButton.setBorder(null);

            wizardButton.setFocusPainted(false);

            wizardButton.setToolTipText("Discrete Real State Wizard");

            this.add(wizardButton);

            allComponents.add(wizardButton);

            setUpLabel(this, jLabelStates, nexttop);

            allComponents.add(jLabelStates);

            // State text is shown in a smaller blue font to set the editable values apart from the
            // instruction text.
            jTextAreaStates.setFont(new Font("Dialog", Font.PLAIN, 11));

            jTextAreaStates.setForeground(Color.blue);

            // Passing null makes the area inherit its container's traversal keys, so the key
            // presses the container uses to move focus are no longer typed into the text.
            jTextAreaStates.setFocusTraversalKeys(
                    KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);

            jTextAreaStates.setFocusTraversalKeys(
                    KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);

            // Disables the tab key - use tab key to trasverse rather than enter

            // a tab character

            setUpScrollPane(this, jScrollPaneLabelled, nexttop);

            allComponents.add(jScrollPaneLabelled);

            nexttop += TOGGLE_BUTTON_SIZE
                    + BUFFER;

            // End Members Specific to Labelled Nodes

            // Start Members Specific to Discrete Int Nodes

            setUpLabel(this, jLabelStartValue, nexttop);

            allComponents.add(jLabelStartValue);

            setUpTextFeild(this, jTextFieldStartValue, nexttop);

            allComponents.add(jTextFieldStartValue);

            nexttop += TOGGLE_BUTTON_SIZE
                    + BUFFER;

            setUpLabel(this, jLabelEndValue, nexttop);

            allComponents.add(jLabelEndValue);

            setUpTextFeild(this, jTextFieldEndValue, nexttop);

            allComponents.add(jTextFieldEndValue);

            nexttop += TOGGLE_BUTTON_SIZE
                    + BUFFER;

            // End Members Specific to Discrete Int Nodes

            // Start Members Specific to Boolean Nodes

            setUpLabel(this, jLabelBoolStates, nexttop);

            allComponents.add(jLabelBoolStates);

            setUpComboBox(this, jComboBoxBoolStates, nexttop);

            allComponents.add(jComboBoxBoolStates);

            nexttop += TOGGLE_BUTTON_SIZE
                    + BUFFER;

            jComboBoxBoolStates
                    .addActionListener(new java.awt.event.ActionListener() {

                        public void actionPerformed(
                                java.awt.event.ActionEvent arg0) {

                            if (!dontFireBooleanSelectionChanged) {

                                configureBooleanTextFields();

                            }

                        }

                    });

            setUpLabel(this, jLabelPosOutcome, nexttop);

            allComponents.add(jLabelPosOutcome);

            setUpTextFeild(this, jTextFieldPosOutcome, nexttop);

            allComponents.add(jTextFieldPosOutcome);

            nexttop += TOGGLE_BUTTON_SIZE
                    + BUFFER;

            setUpLabel(this, jLabelNegOutcome, nexttop);

            allComponents.add(jLabelNegOutcome);

            setUpTextFeild(this, jTextFieldNegOutcome, nexttop);

            allComponents.add(jTextFieldNegOutcome);

            nexttop += TOGGLE_BUTTON_SIZE
                    + BUFFER;

            // End Members Specific to Boolean Nodes

            // Start Members Specific to Ranked Nodes

            setUpLabel(this, jLabelRankType, nexttop);

            allComponents.add(jLabelRankType);

            // One combo entry per default set. Example: a set of three names running from Low to
            // High becomes "Low -> High (3)".
            String[][] defaults = RankedEN.getDefaultStateNames();

            for (int i = 0; i < defaults.length; i++) {

                String[] current = defaults[i];

                String entry = current[0];

                // Only the first and last names plus the count go into the entry;
                // configureRankedTextArea looks the full set up again by those two names.
                entry += " -> " + current[current.length - 1];

                entry += " (" + current.length + ")";

                this.jComboBoxRankType.addItem(entry);

            }

            // Picking a default set replaces the text area with that set's names, unless
            // configureRankedNodeType is selecting the entry to match the node's current states.
            this.jComboBoxRankType.addItemListener(new java.awt.event.ItemListener() {

                public void itemStateChanged(java.awt.event.ItemEvent arg0) {

                    if (!dontFireRankedSelectionChanged) {

                        configureRankedTextArea();

                    }

                }

            });

            setUpComboBox(this, jComboBoxRankType, nexttop);

            allComponents.add(jComboBoxRankType);

            nexttop += TOGGLE_BUTTON_SIZE
                    + BUFFER;

            setUpLabel(this, jLabelRankStates, nexttop);

            allComponents.add(jLabelRankStates);

            jTextAreaRankStates.setFont(new Font("Dialog", Font.PLAIN, 11));

            jTextAreaRankStates.setForeground(Color.blue);

            jTextAreaRankStates.setFocusTraversalKeys(
                    KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);

            jTextAreaRankStates.setFocusTraversalKeys(
                    KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);

            // Disables the tab key - use tab key to trasverse rather than enter

            // a tab character

            setUpScrollPane(this, jScrollPaneRanked, nexttop);

            allComponents.add(jScrollPaneRanked);

            nexttop += TOGGLE_BUTTON_SIZE
                    + BUFFER;

            // End Members Specific to Ranked Nodes

            // Start Members Specific to ContinuousIntervalEN and
            // IntegerIntervalEN Nodes

            Font f = new Font("Dialog", Font.PLAIN, 11);

            // Replaces the field's initial JLabel with an underlined HTML label that acts as a
            // link; it is added to the panel here because setUpLabel is not used for it.
            jlabelRemoveAllState = new JLabel("<html><u>Remove all states");

            jlabelRemoveAllState.setOpaque(false);

            jlabelRemoveAllState.setFont(f);

            jlabelRemoveAllState.setForeground(Color.blue);

            this.add(jlabelRemoveAllState);

            allComponents.add(jlabelRemoveAllState);

            // One listener serves both link labels: clicks are routed by source in
            // jLabel_mouseClicked, and entering or leaving swaps the window cursor to a hand and
            // back.
            MouseListener ml = new MouseAdapter() {

                public void mouseClicked(MouseEvent e) {

                    jLabel_mouseClicked(e);

                }

                public void mouseEntered(MouseEvent e) {

                    jLabel_mouseEntered(e);

                }

                public void mouseExited(MouseEvent e) {

                    jLabel_mouseExited(e);

                }

            };

            jlabelRemoveAllState.addMouseListener(ml);

            // Second link; clicking it clears all highlighting and then marks invalid rows red.
            jlabelHighlightInvalidStates = new JLabel(
                    "<html><u>Highlight Invalid States");

            jlabelHighlightInvalidStates.setOpaque(false);

            jlabelHighlightInvalidStates.setFont(f);

            jlabelHighlightInvalidStates.setForeground(Color.blue);

            this.add(jlabelHighlightInvalidStates);

            allComponents.add(jlabelHighlightInvalidStates);

            jlabelHighlightInvalidStates.addMouseListener(ml);

            // Column headers for the interval rows; initaliseContinuousNodeType places them above
            // the bound fields, and only Integer Interval nodes show the Range header.
            setUpLabel(this, jLabelRange, nexttop);

            allComponents.add(jLabelRange);

            setUpLabel(this, jLabelLowerBound, nexttop);

            allComponents.add(jLabelLowerBound);

            setUpLabel(this, jLabelUpperBound, nexttop);

            allComponents.add(jLabelUpperBound);

            nexttop += TOGGLE_BUTTON_SIZE
                    + BUFFER;

            this.add(containerLeft);

            allComponents.add(containerLeft);

            containerLeft.setBackground(Color.white);

            containerLeft.setLayout(new BorderLayout());

            // Built with the type known at construction; initaliseContinuousNodeType replaces it
            // when the user switches between interval types.
            extendedStateDisplay = new ExtendedStatesDisplay(this);

            containerLeft.add(extendedStateDisplay, BorderLayout.CENTER);

        }

        else {

            // Simulation nodes reuse jLabelNegInf to carry the explanation, placed at the top of
            // the panel; no other controls are created for them.
            jLabelNegInf
                    .setText("This is a simulation node and there are no node states to display and manipulate.");

            setUpLabel(this, jLabelNegInf, 0);

            allComponents.add(jLabelNegInf);

        }

    }

    /**
     * Asks the NPT editor plugin first; only when it returns false does the network regenerate
     * this node's table itself and, when includeChildren is true, the table of each child returned
     * by getChildNodes.
     */
    private void regenerateAllNPTs(ExtendedNode node, boolean includeChildren)
            throws Exception {

        // nptEditorPlugin must have been set, since it is called without a null check.
        if (!nptEditorPlugin.setReCalculateNPT(node, includeChildren)) {

            bn.regenerateNPT(node, false, false, false);

            if (includeChildren) {

                List children = bn.getChildNodes(node);

                for (int i = 0; i < children.size(); i++) {

                    ExtendedNode childNode = (ExtendedNode) children.get(i);

                    bn.regenerateNPT(childNode, false, false, false);

                }

            }

        }

    }

    /**
     * Set up the dialog for the type of the object
     */

    public void configureForObject() {

        // Fills the controls for nodeTypeClass from the node's current states; a type with no
        // branch here leaves the controls as they were.
        if (nodeTypeClass.equals(LabelledEN.class)) {

            configureLabelledNodeType();

        }

        else if (nodeTypeClass.equals(DiscreteRealEN.class)) {

            configureDiscreteRealNodeType();

        }

        else if (nodeTypeClass.equals(BooleanEN.class)) {

            configureBooleanNodeType();

        }

        else if (nodeTypeClass.equals(RankedEN.class)) {

            configureRankedNodeType();

        }

        else if (nodeTypeClass.equals(ContinuousIntervalEN.class)
                || nodeTypeClass.equals(IntegerIntervalEN.class)) {

            configureContinuousNodeType();

        }

    }

    /**
     * Update the bn node with the current GUI settings
     */

    protected boolean applyButtonPressed() {

        // Returns the result of the type-specific apply; the event and name updates below run
        // whether that apply succeeded or was refused.
        boolean toReturn = false;

        // Types without a branch leave toReturn false, so the plugin is not marked modified for
        // them.
        if (this.nodeTypeClass.equals(LabelledEN.class)) {

            toReturn = applyLabelledNodeType();

        }

        else if (this.nodeTypeClass.equals(DiscreteRealEN.class)) {

            toReturn = applyDiscreteRealNodeType();

        }

        else if (this.nodeTypeClass.equals(BooleanEN.class)) {

            toReturn = applyBooleanType();

        }

        else if (nodeTypeClass.equals(RankedEN.class)) {

            toReturn = applyRankedNodeType();

        }

        else if (nodeTypeClass.equals(ContinuousIntervalEN.class)) {

            toReturn = applyContinuousIntervalNodeType();

        }

        else if (nodeTypeClass.equals(IntegerIntervalEN.class)) {

            toReturn = applyIntegerIntervalNodeType();

        }

        // Other listeners are told the plugin changed only after a successful apply.
        if (toReturn == true) {

            firepluginModified();

        }

        // Each name is set to its own current value, so the node and its first state keep their
        // names.
        this.node.setName(this.node.getName());

        // Reads the first state without checking the list, so the node must have at least one
        // state when Apply is pressed.
        ExtendedState state = (ExtendedState) node.getExtendedStates().get(0);

        state.setName(state.getName());

        List eventAttributes = new ArrayList();

        eventAttributes.add(this.node);

        // The event carries the node as its only attribute, letting listeners of
        // NODE_STATES_CHANGED find which node to refresh.
        this.model.fireModelChangedEvent(this.model,

        ModelEvent.NODE_STATES_CHANGED, eventAttributes);

        return toReturn;

    }

    // Start Initialisation Methods

    private void initaliseLabelledOrDiscreteRealNodeType() {

        // Lays out the text-area editor shared by Labelled and Discrete Real nodes; only the
        // instruction text and the wizard controls differ between them.
        this.minimiseAllComponents();

        int nexttop = 30;

        nexttop = setUpDefaultControls(nexttop);

        if (nodeTypeClass.equals(LabelledEN.class)) {

            // A fixed height of 70 fits the wrapped instructions in the 380-pixel width; the
            // states row starts 70 + BUFFER below.
            int height = 70;

            this.jTextAreaInst.setText(labelledInstructions);

            this.jTextAreaInst.reshape(LEFT_MARGIN, nexttop, 380, height);

            nexttop += height + BUFFER;

        }

        else {

            int height = 70;

            this.jTextAreaInst.setText(discreteRealInstructions);

            this.jTextAreaInst.reshape(LEFT_MARGIN, nexttop, 380, height);

            nexttop += height + BUFFER;

        }

        this.jLabelStates.reshape(LEFT_MARGIN, nexttop, LABEL_WIDTH,
                TEXT_HEIGHT);

        int scrollHeight = 180;

        this.jScrollPaneLabelled.reshape(LABEL_WIDTH + BUFFER + LEFT_MARGIN,

        nexttop, 170, scrollHeight);

        // The wizard is Discrete Real only; for Labelled nodes it stays minimised.
        if (nodeTypeClass.equals(DiscreteRealEN.class)) {

            // Puts the wizard one BUFFER to the right of the 170-wide scroll pane; the 9-wide
            // arrow sits at wizPos and the 47-wide button directly after it at wizPos + 9.
            int wizPos = LABEL_WIDTH + BUFFER * 2 + LEFT_MARGIN

            + this.jScrollPaneLabelled.getWidth();

            this.jLabelStateWizardArrowEnd.reshape(wizPos, nexttop, 9, 16);

            this.wizardButton.reshape(wizPos + 9, nexttop, 47, 16);

        }

        nexttop += scrollHeight + BUFFER;

    }

    private void initaliseBooleanNodeType() {

        this.minimiseAllComponents();

        int nexttop = 30;

        // Local width shared by the Boolean combo and both outcome fields, so their right edges
        // line up.
        int FIELD_WIDTH = 170;

        nexttop = setUpDefaultControls(nexttop);

        int height = 90;

        this.jTextAreaInst.setText(booleanInstructions);

        this.jTextAreaInst.reshape(LEFT_MARGIN, nexttop, 380, height);

        nexttop += height + BUFFER;

        this.jLabelBoolStates.reshape(LEFT_MARGIN, nexttop, LABEL_WIDTH,
                TEXT_HEIGHT);

        this.jComboBoxBoolStates.reshape(LABEL_WIDTH + BUFFER + LEFT_MARGIN,

        nexttop, FIELD_WIDTH, TOGGLE_BUTTON_SIZE);

        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

        this.jLabelPosOutcome.reshape(LEFT_MARGIN, nexttop, LABEL_WIDTH,
                TEXT_HEIGHT);

        // The field's x comes from the label's width after its reshape, which is LABEL_WIDTH, so
        // the outcome fields line up with the combo above.
        this.jTextFieldPosOutcome.reshape(LEFT_MARGIN + BUFFER

        + this.jLabelPosOutcome.getWidth(), nexttop, FIELD_WIDTH, TEXT_HEIGHT);

        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

        this.jLabelNegOutcome.reshape(LEFT_MARGIN, nexttop, LABEL_WIDTH,
                TEXT_HEIGHT);

        this.jTextFieldNegOutcome.reshape(LEFT_MARGIN + BUFFER

        + this.jLabelNegOutcome.getWidth(), nexttop, FIELD_WIDTH, TEXT_HEIGHT);

        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

    }

    private void initaliseDiscreteIntNodeType() {

        this.minimiseAllComponents();

        int nexttop = 30;

        nexttop = setUpDefaultControls(nexttop);

        int height = 70;

        this.jTextAreaInst.setText(discreteIntegerInstructions);

        this.jTextAreaInst.reshape(LEFT_MARGIN, nexttop, 380, height);

        nexttop += height + BUFFER;

        this.jLabelStartValue.reshape(LEFT_MARGIN, nexttop, LABEL_WIDTH,
                TEXT_HEIGHT);

        this.jTextFieldStartValue.reshape(LABEL_WIDTH + BUFFER + LEFT_MARGIN,

        nexttop, 50, TOGGLE_BUTTON_SIZE);

        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

        this.jLabelEndValue.reshape(LEFT_MARGIN, nexttop, LABEL_WIDTH,
                TEXT_HEIGHT);

        this.jTextFieldEndValue.reshape(LABEL_WIDTH + BUFFER + LEFT_MARGIN,

        nexttop, 50, TOGGLE_BUTTON_SIZE);

        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

    }

    private void initaliseRankedNodeType() {

        this.minimiseAllComponents();

        int nexttop = 30;

        nexttop = setUpDefaultControls(nexttop);

        // Taller than the other instruction areas because the Ranked text includes a second
        // paragraph about the default sets.
        int height = 120;

        this.jTextAreaInst.setText(rankedInstructions);

        this.jTextAreaInst.reshape(LEFT_MARGIN, nexttop, 380, height);

        nexttop += height + BUFFER;

        this.jLabelRankType.reshape(LEFT_MARGIN, nexttop, LABEL_WIDTH,
                TEXT_HEIGHT);

        this.jComboBoxRankType.reshape(LABEL_WIDTH + BUFFER + LEFT_MARGIN,

        nexttop, 170, TOGGLE_BUTTON_SIZE);

        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

        this.jLabelRankStates.reshape(LEFT_MARGIN, nexttop, LABEL_WIDTH,
                TEXT_HEIGHT);

        int scrollHeight = 180;

        this.jScrollPaneRanked.reshape(LABEL_WIDTH + BUFFER + LEFT_MARGIN,

        nexttop, 170, scrollHeight);

        nexttop += scrollHeight + BUFFER;

    }

    private void initaliseContinuousNodeType() {

        this.minimiseAllComponents();

        // Left inset of the state display inside the panel.
        final int OFFSET = 10;

        int nexttop = 30;

        int panelWidth = getPanelWidth();

        nexttop = setUpDefaultControls(nexttop);

        jCheckBoxNegInf.reshape(LEFT_MARGIN, nexttop, TOGGLE_BUTTON_SIZE,

        TOGGLE_BUTTON_SIZE);

        jLabelNegInf.reshape(LEFT_MARGIN + TOGGLE_BUTTON_SIZE + BUFFER, nexttop,

        LABEL_WIDTH * 2, TEXT_HEIGHT);

        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

        jCheckBoxPosInf.reshape(LEFT_MARGIN, nexttop, TOGGLE_BUTTON_SIZE,

        TOGGLE_BUTTON_SIZE);

        jLabelPosInf.reshape(LEFT_MARGIN + TOGGLE_BUTTON_SIZE + BUFFER, nexttop,

        LABEL_WIDTH * 2, TEXT_HEIGHT);

        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

        jlabelRemoveAllState.reshape(LEFT_MARGIN, nexttop, LABEL_WIDTH,
                TEXT_HEIGHT);

        // Each link is placed 10 pixels below the bottom of the one above, instead of using the
        // row step.
        nexttop = getBottom(jlabelRemoveAllState) + 10;

        jlabelHighlightInvalidStates.reshape(LEFT_MARGIN, nexttop,

        LABEL_WIDTH, TEXT_HEIGHT);

        nexttop = getBottom(jlabelHighlightInvalidStates) + 10;

        // The header offset stays small unless Integer Interval rows are shown, where the Range
        // header takes the space of the single-bound checkbox column.
        int checkWidth = 5;

        if (nodeTypeClass.equals(IntegerIntervalEN.class)) {

            jLabelRange.reshape(LEFT_MARGIN, nexttop, 35, TEXT_HEIGHT);

            // Matches the display's row layout, where a checkbox icon plus 20 pixels comes before
            // the lower field; the extra 5 keeps the header's offset alongside it.
            checkWidth = this.selectedCheckBoxIcon.getIconWidth() + 15 + 10;

        }

        jLabelLowerBound.reshape(LEFT_MARGIN + checkWidth, nexttop, 80,

        TEXT_HEIGHT);

        jLabelUpperBound.reshape(LEFT_MARGIN + checkWidth + 90, nexttop, 80,

        TEXT_HEIGHT);

        nexttop = getBottom(jLabelUpperBound) + 10;

        int sgHeight = this.getPanelHeight() - nexttop;

        int sgWidth = this.getPanelWidth() - OFFSET;

        // A fresh display is built here because the previous one may have been created for the
        // other interval type, or for a non-interval type with no rows.
        containerLeft.removeAll();

        extendedStateDisplay = new ExtendedStatesDisplay(this);

        containerLeft.add(extendedStateDisplay, BorderLayout.CENTER);

        // The display gets a fixed 360 by 250 area; PluginNodeStatesGenerator.resizeContents later
        // stretches its height to the bottom of the panel.
        containerLeft.reshape(OFFSET, nexttop, 360, 250);

        nexttop = getBottom(containerLeft) + 10;

        int buttonTop = this.getPanelHeight() - 40;

        if (buttonTop < nexttop) {

            buttonTop = nexttop;

        }

    }

    private int setUpDefaultControls(int nexttop) {

        return nexttop;

    }

    // End Initialisation Methods

    // Start Routines to set dialog for object

    private void configureLabelledNodeType() {

        // Lists each state's short description, one per line, with no newline after the last, so
        // applying unchanged text gives back the same states.
        this.jTextAreaStates.setText("");

        List states = node.getExtendedStates();

        for (int i = 0; i < states.size(); i++) {

            ExtendedState exs = (ExtendedState) states.get(i);

            if (i == states.size() - 1)

                jTextAreaStates.append(exs.getName().getShortDescription());

            else

                jTextAreaStates.append(exs.getName().getShortDescription()

                + "\n");

        }

        // Saving after filling means the saved configuration reflects the node's states, not the
        // text left by a previous type.
        this.saveConfig();

    }

    private void configureDiscreteRealNodeType() {

        this.jTextAreaStates.setText("");

        List states = node.getExtendedStates();

        for (int i = 0; i < states.size(); i++) {

            ExtendedState exs = (ExtendedState) states.get(i);

            // Both branches print the numeric value as Double.toString does, so a state of 2 shows
            // as "2.0".
            if (i == states.size() - 1)

                jTextAreaStates.append(new Double(exs.getNumericalValue())

                .toString());

            else

                jTextAreaStates.append(exs.getNumericalValue() + "\n");

        }

        this.saveConfig();

    }

    private void configureBooleanNodeType() {

        List states = node.getExtendedStates();

        // Only a two-state node can map onto a pair; any other count falls to the True/False
        // defaults at the end.
        if (states.size() == 2) {

            ExtendedState exs1 = (ExtendedState) states.get(0);

            ExtendedState exs2 = (ExtendedState) states.get(1);

            String exs1String = exs1.getName().getShortDescription();

            String exs2String = exs2.getName().getShortDescription();

            // The match ignores case but depends on order: the first state is the negative
            // outcome. Example: states False then True select True/False, while True then False
            // fall to the later branches.
            if (exs1String.equalsIgnoreCase("false")

            && exs2String.equalsIgnoreCase("true")) {

                this.dontFireBooleanSelectionChanged = true;

                this.jComboBoxBoolStates.setSelectedItem(BOOLEAN_TRUE_FALSE);

                this.dontFireBooleanSelectionChanged = false;

                this.jTextFieldNegOutcome.setText("False");

                this.jTextFieldPosOutcome.setText("True");

                this.jTextFieldNegOutcome.setEnabled(false);

                this.jTextFieldPosOutcome.setEnabled(false);

            }

            else if (exs1String.equalsIgnoreCase("no")

            && exs2String.equalsIgnoreCase("yes")) {

                this.dontFireBooleanSelectionChanged = true;

                this.jComboBoxBoolStates.setSelectedItem(BOOLEAN_YES_NO);

                this.dontFireBooleanSelectionChanged = false;

                this.jTextFieldNegOutcome.setText("No");

                this.jTextFieldPosOutcome.setText("Yes");

                this.jTextFieldNegOutcome.setEnabled(false);

                this.jTextFieldPosOutcome.setEnabled(false);

            }

            else if (nodeTypeChangedbyComboBox) {

                // Reached when the user has just switched the node to Boolean and its two names
                // match neither pair; Yes/No is proposed in place of the old names.
                this.dontFireBooleanSelectionChanged = true;

                this.jComboBoxBoolStates.setSelectedItem(BOOLEAN_YES_NO);

                this.dontFireBooleanSelectionChanged = false;

                this.jTextFieldNegOutcome.setText("No");

                this.jTextFieldPosOutcome.setText("Yes");

                this.jTextFieldNegOutcome.setEnabled(false);

                this.jTextFieldPosOutcome.setEnabled(false);

            }

            else {

                // Two names of the node's own are kept and made editable, the first as the
                // negative outcome and the second as the positive.
                this.dontFireBooleanSelectionChanged = true;

                this.jComboBoxBoolStates.setSelectedItem(BOOLEAN_CUSTOM);

                this.dontFireBooleanSelectionChanged = false;

                this.jTextFieldNegOutcome.setText(exs1String);

                this.jTextFieldPosOutcome.setText(exs2String);

                this.jTextFieldNegOutcome.setEnabled(true);

                this.jTextFieldPosOutcome.setEnabled(true);

            }

        }

        else {

            // For a node without exactly two states the text fields get True/False while their
            // enabled state is left as it was.
            this.dontFireBooleanSelectionChanged = true;

            this.jComboBoxBoolStates.setSelectedItem(BOOLEAN_TRUE_FALSE);

            this.dontFireBooleanSelectionChanged = false;

            this.jTextFieldNegOutcome.setText("False");

            this.jTextFieldPosOutcome.setText("True");

        }

        this.saveConfig();

    }

    private void configureBooleanTextFields() {

        String selectedText = (String) this.jComboBoxBoolStates

        .getSelectedItem();

        if (selectedText.equals(BOOLEAN_TRUE_FALSE)) {

            this.jTextFieldNegOutcome.setEnabled(false);

            this.jTextFieldPosOutcome.setEnabled(false);

            this.jTextFieldPosOutcome.setText("True");

            this.jTextFieldNegOutcome.setText("False");

        }

        else if (selectedText.equals(BOOLEAN_YES_NO)) {

            this.jTextFieldNegOutcome.setEnabled(false);

            this.jTextFieldPosOutcome.setEnabled(false);

            this.jTextFieldPosOutcome.setText("Yes");

            this.jTextFieldNegOutcome.setText("No");

        }

        else if (selectedText.equals(BOOLEAN_CUSTOM)) {

            // Customised reloads the node's first two states into the fields, so the node must
            // have at least two states when this entry is picked.
            ExtendedState ex1 = (ExtendedState) node.getExtendedStates()

            .get(0);

            ExtendedState ex2 = (ExtendedState) node.getExtendedStates()

            .get(1);

            this.jTextFieldNegOutcome.setEnabled(true);

            this.jTextFieldPosOutcome.setEnabled(true);

            this.jTextFieldNegOutcome.setText(ex1.getName()

            .getShortDescription());

            this.jTextFieldPosOutcome.setText(ex2.getName()

            .getShortDescription());

        }

    }

    private void configureDiscreteIntNodeType() {

        List states = node.getExtendedStates();

        ExtendedState start = (ExtendedState) states.get(0);

        ExtendedState end = (ExtendedState) states.get(states.size() - 1);

        // The first and last states' numeric values are cut to whole numbers, so a value of 2.7
        // shows as 2.
        int startint = new Double(start.getNumericalValue()).intValue();

        this.jTextFieldStartValue.setText((new Integer(startint)).toString());

        int endint = new Double(end.getNumericalValue()).intValue();

        this.jTextFieldEndValue.setText((new Integer(endint)).toString());

        this.saveConfig();

    }

    private void configureRankedNodeType() {

        this.jTextAreaRankStates.setText("");

        List states = node.getExtendedStates();

        for (int i = 0; i < states.size(); i++) {

            ExtendedState exs = (ExtendedState) states.get(i);

            if (i == states.size() - 1)

                jTextAreaRankStates.append(exs.getName().getShortDescription());

            else

                jTextAreaRankStates.append(exs.getName().getShortDescription()

                + "\n");

        }

        // Looks for a default set with the same count and, ignoring case, the same names in the
        // same order; the first match is selected without letting the listener replace the text
        // area.
        String[][] defaults = RankedEN.getDefaultStateNames();

        for (int i = 0; i < defaults.length; i++) {

            String[] current = defaults[i];

            boolean match = true;

            // Sets of a different length are skipped outright, so match is only read after all
            // names of an equal-length set were compared.
            if (states.size() == current.length) {

                for (int j = 0; j < current.length; j++) {

                    if (!((ExtendedState) states.get(j)).getName()

                    .getShortDescription().equalsIgnoreCase(current[j])) {

                        match = false;

                        break;

                    }

                }

                if (match) {

                    this.dontFireRankedSelectionChanged = true;

                    this.jComboBoxRankType.setSelectedIndex(i);

                    this.dontFireRankedSelectionChanged = false;

                    break;

                }

            }

        }

        this.saveConfig();

        // When the node is not yet Ranked, its names are replaced by the default set now selected
        // in the combo; saveConfig above has already recorded the node's own names.
        if (!(node instanceof RankedEN)) {

            this.configureRankedTextArea();

        }

    }

    private void configureRankedTextArea() {

        this.jTextAreaRankStates.setText("");

        String selected = (String) this.jComboBoxRankType.getSelectedItem();

        // StringTokenizer treats '-' and '>' each as a delimiter, so "Low -> High (3)" yields "Low
        // " and " High (3)"; names must not contain either character for the split to hold.
        StringTokenizer st = new StringTokenizer(selected, "->");

        String firstItem = st.nextToken();

        // Drops the trailing space: "Low " becomes "Low".
        firstItem = firstItem.substring(0, firstItem.length() - 1);

        String secondItem = st.nextToken();

        // Drops the leading space and the last four characters: " High (3)" becomes "High". The
        // fixed cut fits a one-digit count.
        secondItem = secondItem.substring(1, secondItem.length() - 4);

        String[][] defaults = RankedEN.getDefaultStateNames();

        String[] current = { "" };

        // Finds the default set with that first and last name; if none matches, current is left
        // holding the last set examined.
        for (int i = 0; i < defaults.length; i++) {

            current = defaults[i];

            String currentStart = current[0];

            String currentEnd = current[current.length - 1];

            if (currentStart.equalsIgnoreCase(firstItem)

            && currentEnd.equalsIgnoreCase(secondItem))

                break;

        }

        // Writes the chosen set one name per line, with no newline after the last.
        for (int j = 0; j < current.length; j++) {

            if (j == current.length - 1)

                jTextAreaRankStates.append(current[j]);

            else

                jTextAreaRankStates.append(current[j] + "\n");

        }

    }

    private void configureContinuousNodeType() {

        // Lays the rows out before resetAllFields, whose infinity handlers place placeholders at
        // the rows' positions, and again afterwards in case those handlers added or removed rows.
        extendedStateDisplay.resizeContents();

        extendedStateDisplay.resetAllFields();

        this.saveConfig();

        extendedStateDisplay.resizeContents();

    }

    // End Routines to set dialog for object

    // Start Routines to apply settings to object

    private boolean applyLabelledNodeType() {

        // Builds one labelled data point per non-blank line, writes the cleaned lines back,
        // rejects duplicate names, then applies the set and reloads the controls from the node.
        DataSet ds = new DataSet();

        String text = this.jTextAreaStates.getText();

        StringBuilder builder = new StringBuilder();

        // Consecutive newlines produce no empty tokens, so there can be fewer tokens than
        // text-area lines.
        StringTokenizer st = new StringTokenizer(text, "\n");

        // The loop runs once per text-area line; iterations beyond the last token throw
        // NoSuchElementException, which is caught and ignored.
        for (int i = 0; i < this.jTextAreaStates.getLineCount(); i++) {

            try {

                // Trimming lets " A " and "A" count as the same state. Example: "A\n\n B \nA"
                // gives A, B, A, and the duplicate check then reports A.
                String currentState = st.nextToken().trim();

                if (!currentState.isEmpty()) {

                    DataPoint dp = new DataPoint(currentState);

                    ds.addDataPoint(dp);

                    builder.append(currentState).append("\n");

                }

            } catch (NoSuchElementException e) {

                // fewer tokens than lines

            }

        }

        // The text area is rewritten before the duplicate check, so even a refused apply leaves
        // the lines trimmed, blank lines gone and a newline after every line.
        this.jTextAreaStates.setText(builder.toString());

        // Names are compared ignoring case, so "High" and "high" count as the same state.
        String duplicate = checkForDuplicateStates(ds, DUPLICATE_DP_NAME);

        if (duplicate != null) {

            String dialog = "The State '" + duplicate

            + "' has been duplicated.\n\nPlease remove the duplicate "

            + "and press 'Apply' again.";

            JOptionPane.showMessageDialog(this, dialog, "Duplicate State.",

            JOptionPane.ERROR_MESSAGE);

            return false;

        }

        try {

            int currentNoStates = this.node.getExtendedStates().size();

            // Replaces the states in place, or converts the node when nodeTypeClass differs from
            // its class.
            applyNodeStates(node, ds);

            boolean includeChildren = false;

            if (currentNoStates != ds.size()) {

                includeChildren = true;

            }

            // Marks the node's table for recalculation, because the number or meaning of its
            // states may have changed.
            this.node.setNptReCalcRequired(true);

            // Reloads the controls from the node, so the text area shows the states as the network
            // stored them.
            this.configureForObject();

        } catch (Exception ese) {

            // Any failure in the network update is reported to the caller only as false, without a
            // message dialog.
            return false;

        }

        this.resizeContents();

        return true;

    }

    private boolean applyDiscreteRealNodeType() {

        DataSet ds = new DataSet();

        String text = this.jTextAreaStates.getText();

        StringTokenizer st = new StringTokenizer(text, "\n");

        String currentState = "";

        double previousState = 0.0;

        for (int i = 0; i < this.jTextAreaStates.getLineCount(); i++) {

            try {

                currentState = st.nextToken();

                DataPoint dp = new DataPoint();

                // Double.valueOf ignores surrounding whitespace and accepts forms such as "1e3";
                // any other text ends the loop with the dialog below.
                Double currentStateDoubleValue =

                Double.valueOf(currentState) * 1.0;

                // The label is the parsed number's own text, so "1" and "1.0" both become "1.0".
                dp.setLabel(currentStateDoubleValue + "");

                dp.setValue(currentStateDoubleValue);

                ds.addDataPoint(dp);

            } catch (NoSuchElementException e) {

                // fewer tokens than lines

            } catch (NumberFormatException nfe) {

                // Only the first invalid line is reported; nothing has been applied at this point.
                String dialog = "The State '" + currentState

                + "' is invalid for the Discrete Real\nnode type. States must be Real numbers.";

                JOptionPane.showMessageDialog(this, dialog, "Invalid States",

                JOptionPane.ERROR_MESSAGE);

                return false;

            }

        }

        // Values are compared with ==, so lines "1" and "1.0" are rejected as duplicates.
        String duplicate = checkForDuplicateStates(ds, DUPLICATE_DP_VALUE);

        if (duplicate != null) {

            String dialog = "The State '" + duplicate

            + "' has been duplicated.\n\nPlease remove the duplicate "

            + "and press 'Apply' again.";

            JOptionPane.showMessageDialog(this, dialog, "Duplicate State.",

            JOptionPane.ERROR_MESSAGE);

            return false;

        }

        try {

            int currentNoStates = this.node.getExtendedStates().size();

            applyNodeStates(node, ds);

            boolean includeChildren = false;

            if (currentNoStates != ds.size()) {

                includeChildren = true;

            }

            this.node.setNptReCalcRequired(true);

            this.configureForObject();

        } catch (Exception ese) {

            return false;

        }

        this.resizeContents();

        return true;

    }

    private boolean applyBooleanType() {

        DataSet ds = new DataSet();

        String neg = this.jTextFieldNegOutcome.getText();

        String pos = this.jTextFieldPosOutcome.getText();

        // An empty name on either side is refused before anything is built.
        if (neg == null || neg.equals("") || pos == null || pos.equals("")) {

            String dialog = "Both states must be non empty.\n\n"

            + "Please enter a name for both states and press 'Apply' again.";

            JOptionPane.showMessageDialog(this, dialog, "Invalid State(s).",

            JOptionPane.ERROR_MESSAGE);

            return false;

        }

        else if (neg.equalsIgnoreCase(pos)) {

            // Names equal apart from case are refused, so "Yes" and "yes" cannot both be used.
            String dialog = "The two states can not have the same name '" + neg

            + "'.\n\nPlease change one of the state names and press 'Apply' again.";

            JOptionPane.showMessageDialog(this, dialog, "Identical States.",

            JOptionPane.ERROR_MESSAGE);

            return false;

        }

        // The negative name goes first and the positive second, the same order
        // configureBooleanNodeType reads back.
        ds.addDataPoint(new DataPoint(neg));

        ds.addDataPoint(new DataPoint(pos));

        try {

            applyNodeStates(node, ds);

            boolean includeChildren = false;

            if (this.node.getExtendedStates().size() != ds.size()) {

                includeChildren = true;

            }

            this.node.setNptReCalcRequired(true);

            this.configureForObject();

        } catch (Exception ese) {

            return false;

        }

        this.resizeContents();

        return true;

    }

    private boolean applyDiscreteIntNodeType() {

        String startString = "";

        String endString = "";

        int startint = -1;

        int endint = -1;

        try {

            startString = this.jTextFieldStartValue.getText();

            // new Integer accepts only an optional sign and digits, so "3.0" or " 3" are refused.
            Integer startInteger = new Integer(startString);

            startint = startInteger.intValue();

        } catch (NumberFormatException nfe) {

            String dialog = "The Start value '" + startString

            + "' is invalid for the Discrete Integer\nnode type. It must be an Integer.";

            JOptionPane.showMessageDialog(this, dialog, "Invalid Start State",

            JOptionPane.ERROR_MESSAGE);

            return false;

        }

        try {

            endString = this.jTextFieldEndValue.getText();

            Integer endInteger = new Integer(endString);

            endint = endInteger.intValue();

        } catch (NumberFormatException nfe) {

            String dialog = "The End value '" + endString

            + "' is invalid for the Discrete Integer\nnode type. It must be an Integer.";

            JOptionPane.showMessageDialog(this, dialog, "Invalid End State",

            JOptionPane.ERROR_MESSAGE);

            return false;

        }

        // Equal start and end are allowed and give a single state.
        if (endint < startint) {

            String dialog = "The End value: " + endString

            + " must be greater then the\nStart value: " + startString

            + " for the Discrete Integer node type.";

            JOptionPane.showMessageDialog(this, dialog, "Invalid.",

            JOptionPane.ERROR_MESSAGE);

            return false;

        }

        DataSet ds = new DataSet();

        // One state per integer from start to end inclusive. Example: start -2 and end 1 give -2,
        // -1, 0 and 1, four states.
        for (int i = startint; i <= endint; i++) {

            ds.addDataPoint(new DataPoint(i));

        }

        String duplicate = checkForDuplicateStates(ds, DUPLICATE_DP_VALUE);

        if (duplicate != null) {

            String dialog = "The State '" + duplicate

            + "' has been duplicated.\n\nPlease remove the duplicate "

            + "and press 'Apply' again.";

            JOptionPane.showMessageDialog(this, dialog, "Duplicate State.",

            JOptionPane.ERROR_MESSAGE);

            return false;

        }

        try {

            int currentNoStates = this.node.getExtendedStates().size();

            applyNodeStates(node, ds);

            boolean includeChildren = false;

            if (currentNoStates != ds.size()) {

                includeChildren = true;

            }

            this.node.setNptReCalcRequired(true);

            this.configureForObject();

        } catch (Exception ese) {

            return false;

        }

        this.resizeContents();

        return true;

    }

    private boolean applyRankedNodeType() {

        DataSet ds = new DataSet();

        String text = jTextAreaRankStates.getText();

        StringBuilder builder = new StringBuilder();

        StringTokenizer st = new StringTokenizer(text, "\n");

        int lineCount = jTextAreaRankStates.getLineCount();

        for (int i = 0; i < lineCount; i++) {

            try {

                String currentState = st.nextToken().trim();

                if (!currentState.isEmpty()) {

                    DataPoint dp = new DataPoint(currentState);

                    // Every ranked state gets the value 1.0; only the names and their order differ
                    // between states.
                    dp.setValue(1.0);

                    ds.addDataPoint(dp);

                    builder.append(currentState).append("\n");

                }

            } catch (NoSuchElementException e) {

                // fewer tokens than lines

            }

        }

        jTextAreaRankStates.setText(builder.toString());

        String duplicate = checkForDuplicateStates(ds, DUPLICATE_DP_NAME);

        if (duplicate != null) {

            String dialog = "The State '" + duplicate

            + "' has been duplicated.\n\nPlease remove the duplicate "

            + "and press 'Apply' again.";

            JOptionPane.showMessageDialog(this, dialog, "Duplicate State.",

            JOptionPane.ERROR_MESSAGE);

            return false;

        }

        try {

            int currentNoStates = this.node.getExtendedStates().size();

            applyNodeStates(node, ds);

            boolean includeChildren = false;

            if (currentNoStates != ds.size()) {

                includeChildren = true;

            }

            node.setNptReCalcRequired(true);

            configureForObject();

        } catch (Exception ese) {

            return false;

        }

        this.resizeContents();

        return true;

    }

    /**
     * Defers to the base class's comparison.
     */
    public boolean isDifferent() {

        return (super.isDifferent());

    }

    private boolean applyContinuousIntervalNodeType() {

        DataSet ds = new DataSet();

        // The display validates its rows and fills ds; when it finds invalid rows it has already
        // shown a message, and the apply stops here.
        boolean closedialog = extendedStateDisplay.apply(ds);

        if (!closedialog) {

            return false;

        }

        try {

            int currentNoStates = this.node.getExtendedStates().size();

            applyNodeStates(node, ds);

            boolean includeChildren = false;

            if (currentNoStates != ds.size()) {

                includeChildren = true;

            }

            node.setNptReCalcRequired(true);

            // After the network update the display is rebuilt from the node's stored states: the
            // old one is removed from containerLeft and a new one takes the centre position.
            ExtendedStatesDisplay tmpESD = extendedStateDisplay;

            extendedStateDisplay = new ExtendedStatesDisplay(this);

            containerLeft.remove(tmpESD);

            containerLeft.add(extendedStateDisplay, BorderLayout.CENTER);

            this.configureForObject();

            extendedStateDisplay.resizeContents();

        } catch (Exception ese) {

            return false;

        }

        this.resizeContents();

        return closedialog;

    }

    /**
     * Rebuilds the interval display from the node's current states, then refreshes the controls;
     * the same steps the interval apply methods take after a successful update.
     */
    public void updateNodeStatesChanged() {

        ExtendedStatesDisplay tmpESD = extendedStateDisplay;

        extendedStateDisplay = new ExtendedStatesDisplay(this);

        containerLeft.remove(tmpESD);

        containerLeft.add(extendedStateDisplay, BorderLayout.CENTER);

        this.configureForObject();

        this.extendedStateDisplay.resizeContents();

    }

    /**
     * Same flow as applyContinuousIntervalNodeType, except that a network failure is also printed
     * to the error stream.
     */
    private boolean applyIntegerIntervalNodeType() {

        DataSet ds = new DataSet();

        boolean closedialog = extendedStateDisplay.apply(ds);

        if (!closedialog) {

            return false;

        }

        try {

            int currentNoStates = this.node.getExtendedStates().size();

            applyNodeStates(node, ds);

            boolean includeChildren = false;

            if (currentNoStates != ds.size()) {

                includeChildren = true;

            }

            node.setNptReCalcRequired(true);

            ExtendedStatesDisplay tmpESD = extendedStateDisplay;

            extendedStateDisplay = new ExtendedStatesDisplay(this);

            containerLeft.remove(tmpESD);

            containerLeft.add(extendedStateDisplay, BorderLayout.CENTER);

            this.configureForObject();

            extendedStateDisplay.resizeContents();

        } catch (Exception ese) {

            ese.printStackTrace(Environment.err());

            return false;

        }

        this.resizeContents();

        return closedialog;

    }

    private ExtendedNode applyNodeStates(ExtendedNode exn, DataSet ds) throws 
            ExtendedNodeCreationException, ExtendedBNException{

        // The node's class must equal nodeTypeClass exactly; a subclass counts as a different type
        // and takes the conversion path.
        if (exn.getClass().equals(nodeTypeClass)) {

            // update the existing nodes states

            bn.changeNodeStates(exn, ds);

            // Same-type updates return the node given, while a type change returns whatever
            // changeNodeType returns.
            return exn;

        }

        else {

            // change the node type as the type is different from that selected

            return bn.changeNodeType(exn, nodeTypeClass, ds);

        }

    }

    // End Routines to apply settings to object

    // Start Methods to setup wizards

    // Discrete Real Wizard

    private void discreteRealWizard(ActionEvent e) {

        // Seeds the wizard with the first and last lines of the states text, or with negative and
        // positive infinity when it is empty, and on OK replaces the text with evenly spaced
        // values.
        try {

            double startValue = 0.0;

            double endValue = 0.0;

            // The tokenizer skips empty lines, so the first and last tokens are the first and last
            // non-empty lines.
            StringTokenizer st = new StringTokenizer(

            this.jTextAreaStates.getText(), "\n");

            String currentState = "";

            List points = new ArrayList();

            try {

                for (int i = 0; i < this.jTextAreaStates.getLineCount(); i++) {

                    currentState = st.nextToken();

                    points.add(currentState);

                }

            } catch (NoSuchElementException e1) {

                // fewer tokens than lines

            }

            // new Double accepts surrounding whitespace; a non-numeric line throws, and the outer
            // catch prints it without opening the wizard.
            if (points.size() > 0) {

                startValue = (new Double((String) points.get(0))).doubleValue();

                endValue = (new Double((String) points.get(points.size() - 1)))

                .doubleValue();

            }

            else {

                startValue = Double.NEGATIVE_INFINITY;

                endValue = Double.POSITIVE_INFINITY;

            }

            StateCreationWizard scw = new StateCreationWizard(startValue,

                    endValue, nodeTypeClass);

            // The window is cast to JFrame; the choice is read right after showModal returns, so
            // it must be final by then.
            scw.showModal((JFrame) GUIComponent
                    .getTopLevelComponent(this));

            boolean createStates = scw.isOKselected();

            StateSizeCalculator ssc = scw.getStateSizeCalculator();

            if (createStates) {

                this.jTextAreaStates.setText("");

                int j = 0;

                // The loop runs up to and including getNumbOfStates, writing one more line than
                // that count. Example: start 0, interval 2.5 and a count of 4 write 0.0, 2.5, 5.0,
                // 7.5 and 10.0.
                for (j = 0; j <= ssc.getNumbOfStates(); j++) {

                    // removeRoundingError is applied to each computed value so that repeated
                    // additions such as 0.1 steps print cleanly.
                    double lowerbound = MathsHelper

                    .removeRoundingError(ssc.getStartValue()

                    + (j * ssc.getIntervalSize()));

                    if (j == ssc.getNumbOfStates()) {

                        jTextAreaStates.append(Double.toString(lowerbound));

                    }

                    else {

                        jTextAreaStates

                        .append(Double.toString(lowerbound) + "\n");

                    }

                }

            }

        } catch (Exception eee) {

            eee.printStackTrace(Environment.err());

        }

    }

    public void resizeContents() {

        if (preResizeCodeProcessing()) {

            // Keeps the state display's x, y and width and stretches its height to the panel's
            // bottom edge: height = panel height - y.
            containerLeft.reshape(containerLeft.getX(), containerLeft.getY(),

            containerLeft.getWidth(), this.getPanelHeight()

            - containerLeft.getY());

            // Lays out again when postResizeProcessing asks for it.
            if (postResizeProcessing()) {

                resizeContents();

            }

        }

    }

    // End Methods to setup wizards

    // Start Check Methods

    // **********************************************************
    // Checks for duplicate data points inside the data set
    // and returns the first duplicate found, or null.
    // **********************************************************
    private String checkForDuplicateStates(DataSet ds, int type) {

        // Compares every ordered pair, skipping a point against itself by identity, so the cost
        // grows with the square of the count; the report is the first point in list order that has
        // a match anywhere in the list.
        List dps = ds.getDataPoints();

        DataSet cleaned = new DataSet();

        if (type == DUPLICATE_DP_VALUE) {

            for (int i = 0; i < dps.size(); i++) {

                DataPoint dpOne = (DataPoint) dps.get(i);

                for (int j = 0; j < dps.size(); j++) {

                    DataPoint dpTwo = (DataPoint) dps.get(j);

                    // Exact == comparison: 1.0 and 1.0 match, while values differing only by
                    // rounding do not.
                    if (dpOne != dpTwo && (dpOne.getValue() == dpTwo.getValue())) {

                        // The value is reported in Double text form. Example: values 1, 2, 1
                        // report "1.0".
                        return String.valueOf(dpOne.getValue());

                    }

                }

            }

        }

        else if (type == DUPLICATE_DP_NAME) {

            for (int i = 0; i < dps.size(); i++) {

                DataPoint dpOne = (DataPoint) dps.get(i);

                for (int j = 0; j < dps.size(); j++) {

                    DataPoint dpTwo = (DataPoint) dps.get(j);

                    // Labels match ignoring case, and the label is returned as stored in the first
                    // of the pair.
                    if (dpOne != dpTwo && dpOne.getLabel().equalsIgnoreCase(

                    dpTwo.getLabel())) {

                        return dpOne.getLabel();

                    }

                }

            }

        }

        else if (type == DUPLICATE_DP_BOUNDS) {

            // Every point must be an IntervalDataPoint in this mode, or the cast throws.
            for (int i = 0; i < dps.size(); i++) {

                IntervalDataPoint dpOne = (IntervalDataPoint) dps.get(i);

                for (int j = 0; j < dps.size(); j++) {

                    IntervalDataPoint dpTwo = (IntervalDataPoint) dps.get(j);

                    // Two intervals count as duplicates only when both the lower and the upper
                    // bound are equal.
                    if (dpOne != dpTwo

                    && dpOne.getIntervalLowerBound() == dpTwo
                            .getIntervalLowerBound()

                            && dpOne.getIntervalUpperBound() == dpTwo
                                    .getIntervalUpperBound()) {

                        return new String(String.valueOf(dpOne
                                .getIntervalLowerBound())

                                + " - "

                                + String.valueOf(dpOne.getIntervalUpperBound()));

                    }

                }

            }

        }

        return null;

    }

    // End Check Methods

    public void enableInfinityScalingStates(boolean enable) {

        // Disabling unticks both infinity boxes and passes false to the display, which hides the
        // placeholders without removing any state, then greys out the boxes and labels. Enabling
        // turns them back on without ticking them.
        if (!enable) {

            jCheckBoxNegInf.setSelected(false);

            jCheckBoxPosInf.setSelected(false);

            // The display must hold at least one row, since both handlers read the first and last
            // entries of its lists.
            extendedStateDisplay.negInfActionPerformed(false);

            extendedStateDisplay.posInfActionPerformed(false);

            jCheckBoxNegInf.setEnabled(false);

            jLabelNegInf.setEnabled(false);

            jLabelPosInf.setEnabled(false);

            jCheckBoxPosInf.setEnabled(false);

        }

        else {

            jCheckBoxNegInf.setEnabled(true);

            jLabelNegInf.setEnabled(true);

            jCheckBoxPosInf.setEnabled(true);

            jLabelPosInf.setEnabled(true);

        }

    }

    // Start Accessor Methods

    public PluginExNodeProperties getExnPlugin() {

        return exnPlugin;

    }

    public void setExnPlugin(PluginExNodeProperties exnPlugin) {

        this.exnPlugin = exnPlugin;

        if (exnPlugin != null) {

            // Removing before adding means a repeated call with the same plugin leaves this dialog
            // listed once.
            exnPlugin.removeGenericDialogPluginGCListener(this);

            this.exnPlugin.addGenericDialogPluginGCListener(this);

        }

    }

    public void setNPTEditorPlugin(PluginNPTEditor nptEditorPlugin) {

        this.nptEditorPlugin = nptEditorPlugin;

    }

    // End Accessor Methods

    public void destroy() {

        // After this, bn and node are null, so configure and apply methods must not be called
        // again.
        if (this.exnPlugin != null)

        {

            this.exnPlugin.removeGenericDialogPluginGCListener(this);

        }

        this.bn = null;

        this.node = null;

        this.exnPlugin = null;

    }

    /**
     * Called when another plugin reports a type change. It adopts the new type, updates this
     * dialog's combo without re-firing, re-lays out and refills the controls, and may show a
     * one-time hint about simulation nodes.
     */
    public void nodeTypeChanged(GenericDialogPluginGCEvent gde, Class newNodeType) {

        GenericDialogPluginGC nodePropGC = gde

        .getGenericDialogPluginGC();

        // Only the properties plugin reports whether its change came from its combo; from any
        // other source the flag keeps its current value.
        if (nodePropGC instanceof PluginExNodeProperties) {

            PluginExNodeProperties pluginExNodeProps = (PluginExNodeProperties) nodePropGC;

            this.nodeTypeChangedbyComboBox = pluginExNodeProps
                    .isNodeTypeChangedbyComboBox();

        }

        this.nodeTypeClass = newNodeType;

        // The guard keeps the combo's item listener from calling nodeTypeModified, which would
        // fire the change back to its source.
        manuallyModifyNodeType = true;

        this.jComboBoxStateNodeType.setSelectedItem(ExtendedNode
                .getConcreteNodeName(nodeTypeClass));

        manuallyModifyNodeType = false;

        // Same layout dispatch as nodeTypeModified, keyed on the type just received.
        if (nodeTypeClass.equals(LabelledEN.class)

        || nodeTypeClass.equals(DiscreteRealEN.class)) {

            this.initaliseLabelledOrDiscreteRealNodeType();

        }

        else if (nodeTypeClass.equals(BooleanEN.class)) {

            this.initaliseBooleanNodeType();

        }

        else if (nodeTypeClass.equals(RankedEN.class)) {

            this.initaliseRankedNodeType();

        }

        else if (nodeTypeClass.equals(ContinuousIntervalEN.class)

        || nodeTypeClass.equals(IntegerIntervalEN.class)) {

            this.initaliseContinuousNodeType();

        }

        this.configureForObject();

        boolean isSimulationNode = false;

        if (this.node instanceof ContinuousEN) {

            ContinuousEN enode = (ContinuousEN) node;

            isSimulationNode = enode.isSimulationNode();

        }

        // The hint appears only for a combo-driven switch to an interval type on a non-simulation
        // node, and nodeTypeChangeFlag then stops it from appearing again for that node.
        if (!this.node.nodeTypeChangeFlag && this.nodeTypeChangedbyComboBox

        && !isSimulationNode) {

            if (nodeTypeClass.equals(ContinuousIntervalEN.class)

            || nodeTypeClass.equals(IntegerIntervalEN.class)) {

                String dialog = "Unless you are declaring an input node, "

                + "on most occasions it is more efficient and \n useful to use "

                + "a simulation node rather than a static, fixed discretized approximation.";

                JOptionPane

                .showMessageDialog(

                null,

                dialog,

                "Simulation Node Option Available",

                JOptionPane.ERROR_MESSAGE);

                this.node.nodeTypeChangeFlag = true;

            }

        }

        // Reset here because the flag only describes the change just handled.
        this.nodeTypeChangedbyComboBox = false;

        // When the chosen type differs from the node's class, the inherited forceUpdateOnIsApply
        // flag is set so the change is carried through on Apply.
        if (!nodeTypeClass.equals(this.node.getClass())) {

            forceUpdateOnIsApply = true;

        }

    }

    public void nodeTypeModified() {

        // The type comes from the combo's selected string, so a renamed entry must still be known
        // to getConcreteNodeType.
        this.nodeTypeClass = ExtendedNode.getConcreteNodeType(

        (String) this.jComboBoxStateNodeType.getSelectedItem());

        // Other plugins are told of the new type before this dialog re-lays itself out.
        this.fireNodeTypeChanged(nodeTypeClass);

        if (nodeTypeClass.equals(LabelledEN.class)

        || nodeTypeClass.equals(DiscreteRealEN.class)) {

            this.initaliseLabelledOrDiscreteRealNodeType();

        }

        else if (nodeTypeClass.equals(BooleanEN.class)) {

            this.initaliseBooleanNodeType();

        }

        else if (nodeTypeClass.equals(RankedEN.class)) {

            this.initaliseRankedNodeType();

        }

        else if (nodeTypeClass.equals(ContinuousIntervalEN.class)

        || nodeTypeClass.equals(IntegerIntervalEN.class)) {

            this.initaliseContinuousNodeType();

        }

        this.configureForObject();

        if (!nodeTypeClass.equals(this.node.getClass())) {

            forceUpdateOnIsApply = true;

        }

    }

    private void minimiseAllComponents() {

        for (int i = 0; i < allComponents.size(); i++) {

            JComponent c = (JComponent) allComponents.get(i);

            // Shrinks each registered control, so only controls an initalise method reshapes
            // afterwards remain visible.
            GUIComponent.minimiseComponent(c);

        }

    }

    public ExtendedNode getNode() {

        return node;

    }

    public void setNode(ExtendedNode node) {

        this.node = node;

    }

    private void jLabel_mouseEntered(MouseEvent e) {

        // The hand cursor is set on the whole window, not on the label, and mouseExited restores
        // the default.
        this.getTopLevelAncestor().setCursor(

        Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

    }

    private void jLabel_mouseExited(MouseEvent e) {

        this.getTopLevelAncestor().setCursor(

        Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

    }

    private void jLabel_mouseClicked(MouseEvent e) {

        JLabel label = (JLabel) e.getSource();

        if (label == this.jlabelRemoveAllState) {

            this.extendedStateDisplay.removeAllStates();

        }

        else if (label == this.jlabelHighlightInvalidStates) {

            // Clearing first removes yellow selections and old red marks, so only the rows failing
            // validation now are red.
            this.extendedStateDisplay.deselectAllStates();

            this.extendedStateDisplay.highlightInvalidStates();

        }

    }

    // Start Class ExtendedStatesDisplay

    class ExtendedStatesDisplay extends GUIComponent {

        /**
         * Lower fields, upper fields and single-bound checkboxes hold one entry per state at the
         * same index. The arrow, add-button and wizard-button lists hold one more, because an
         * extra add position follows the last state; createAddButton and the remove methods keep
         * that count.
         */
        List extendedStatesLowerBoundFields = new ArrayList();

        List extendedStatesUpperBoundFields = new ArrayList();

        /**
         * The node's states, or placeholder intervals when a Ranked node is being shown as Integer
         * Interval.
         */
        List extendedStates = null;

        ImageIcon addstateIcon = null;

        ImageIcon addstatewizardIcon = null;

        ImageIcon adddStateArrowEnd = null;

        List addStateButtonList = new ArrayList();

        List addStateWizardButtonList = new ArrayList();

        List addStateArrowHeads = new ArrayList();

        List extendedStatesSingleBoundCheckbox = new ArrayList();

        JTextField selectedTextField = null;

        JPopupMenu jPopup = null;

        JMenuItem removeMenuItem = null;

        List titleList = new ArrayList();

        /**
         * Read-only placeholders laid over the first lower or last upper field while the matching
         * infinity box is ticked.
         */
        JTextField jTextFieldNegInf = new JTextField("-inf");

        JTextField jTextFieldPosInf = new JTextField("inf");

        /**
         * Set while reading a first state with no range or a negative-infinity lower bound, and a
         * last state with no range or a positive-infinity upper bound; jbInit ticks the dialog's
         * boxes from them.
         */
        boolean negInfReadIn = false;

        boolean posInfReadIn = false;

        /**
         * The owning dialog, used as the parent of the invalid-state message in apply.
         */
        PluginNodeStatesGenerator parentComponent = null;

        /**
         * Builds rows only for the two interval types; for any other type every list stays empty.
         */
        public ExtendedStatesDisplay(PluginNodeStatesGenerator parent) {

            this.parentComponent = parent;

            if (nodeTypeClass.equals(ContinuousIntervalEN.class)

            || nodeTypeClass.equals(IntegerIntervalEN.class)) {

                jbInit();

            }

        }

        /**
         * Creates one row per state: lower and upper fields, a single-bound checkbox and the add
         * controls before it, then the final add controls, then normalises the bounds and ticks
         * the infinity boxes the states call for.
         */
        private void jbInit() {

            try {

                addstateIcon = new ImageIcon(PluginNodeStatesGenerator.class

                        .getResource("images/insertState.jpg"));

                addstatewizardIcon = new ImageIcon(PluginNodeStatesGenerator.class

                        .getResource("images/stateWizard.jpg"));

                adddStateArrowEnd = new ImageIcon(PluginNodeStatesGenerator.class

                        .getResource("images/addStateArrowEnd.gif"));

                // The boxes are cleared first so that only the states read below decide whether
                // they end up ticked.
                jCheckBoxNegInf.setSelected(false);

                jCheckBoxPosInf.setSelected(false);

                jPopup = new JPopupMenu();

                extendedStates = node.getExtendedStates();

                // a RankedEN shown as IntegerIntervalEN gets placeholder interval states
                if (node instanceof RankedEN && nodeTypeClass.equals(IntegerIntervalEN.class)) {

                    // Integer Interval needs numeric ranges that Ranked states may not carry, so
                    // placeholders of the same count are shown instead.
                    this.extendedStates = this.createDummyIntervalStates(this.extendedStates.size());

                }

                getBackgroundComponent().setOpaque(true);

                jTextFieldNegInf.setEnabled(false);

                jTextFieldNegInf.setEditable(false);

                jTextFieldPosInf.setEnabled(false);

                jTextFieldPosInf.setEditable(false);

                this.add(jTextFieldNegInf);

                this.add(jTextFieldPosInf);

                int i = 0;

                for (i = 0; i < extendedStates.size(); i++) {

                    ExtendedState extendedState = (ExtendedState) extendedStates

                    .get(i);

                    // Defaults used when a state has no range and is neither first nor last.
                    double lowerNumericValue = -1.0;

                    double upperNumericValue = 1.0;

                    Range numericRange = extendedState.getRange();

                    // A missing range on the first or last state is read as an open end: negative
                    // infinity below the first, positive infinity above the last.
                    if (numericRange == null) {

                        if (i == 0) {

                            lowerNumericValue = Double.NEGATIVE_INFINITY;

                            negInfReadIn = true;

                        }

                        if (i == extendedStates.size() - 1) {

                            upperNumericValue = Double.POSITIVE_INFINITY;

                            posInfReadIn = true;

                        }

                    }

                    else {

                        lowerNumericValue = numericRange.getLowerBound();

                        upperNumericValue = numericRange.getUpperBound();

                    }

                    // Also catches a stored range whose end is already infinite, not only a
                    // missing range.
                    if (i == 0 && lowerNumericValue == Double.NEGATIVE_INFINITY) {

                        negInfReadIn = true;

                    }

                    else if (i == extendedStates.size() - 1

                    && upperNumericValue == Double.POSITIVE_INFINITY) {

                        posInfReadIn = true;

                    }

                    JTextField lowerNumericField;

                    JTextField upperNumericField;

                    if (nodeTypeClass.equals(ContinuousIntervalEN.class)) {

                        lowerNumericField = new JTextField();

                        upperNumericField = new JTextField();

                        filterTextFieldNumerically(lowerNumericField, true,

                        true);

                        filterTextFieldNumerically(upperNumericField, true,

                        true);

                        // An infinite end is shown as a finite number in the field; the ticked
                        // checkbox, not the field, carries the infinity.
                        if (i == 0 && lowerNumericValue == Double.NEGATIVE_INFINITY) {

                            lowerNumericField.setText("-1");

                        }

                        else {

                            lowerNumericField.setText(String

                            .valueOf(lowerNumericValue));

                        }

                        if (i == extendedStates.size() - 1

                        && upperNumericValue == Double.POSITIVE_INFINITY) {

                            upperNumericField.setText("1");

                        }

                        else {

                            upperNumericField.setText(String

                            .valueOf(upperNumericValue));

                        }

                    }

                    else {

                        // Integer Interval fields are filtered to whole numbers, the last argument
                        // of filterTextFieldNumerically being false here and true for the
                        // continuous fields.
                        lowerNumericField = new JTextField();

                        upperNumericField = new JTextField();

                        filterTextFieldNumerically(lowerNumericField, true,

                        false);

                        filterTextFieldNumerically(upperNumericField, true,

                        false);

                        if (i == 0 && lowerNumericValue == Double.NEGATIVE_INFINITY) {

                            lowerNumericField.setText("-1");

                        }

                        else {

                            // Whole-number text is derived by truncation. Example: a stored bound
                            // of 2.7 shows as "2".
                            lowerNumericField

                            .setText(String.valueOf(new Double(String

                            .valueOf(lowerNumericValue)).intValue()));

                        }

                        if (i == extendedStates.size() - 1

                        && upperNumericValue == Double.POSITIVE_INFINITY) {

                            upperNumericField.setText("38");

                        }

                        else {

                            upperNumericField

                            .setText(String.valueOf(new Double(String

                            .valueOf(upperNumericValue)).intValue()));

                        }

                    }

                    lowerNumericField

                    .setBorder(BorderFactory

                    .createLineBorder(GenericDialogGC.borderColour));

                    upperNumericField

                    .setBorder(BorderFactory

                    .createLineBorder(GenericDialogGC.borderColour));

                    lowerNumericField.setOpaque(true);

                    upperNumericField.setOpaque(true);

                    lowerNumericField.setVisible(true);

                    upperNumericField.setVisible(true);

                    extendedStatesLowerBoundFields.add(lowerNumericField);

                    extendedStatesUpperBoundFields.add(upperNumericField);

                    // Each field gets its own listener, which handles selection highlighting and
                    // the delete popup.
                    lowerNumericField.addMouseListener(new PopupListener());

                    upperNumericField.addMouseListener(new PopupListener());

                    // Only continuous lower fields sync on focus loss, copying their value into
                    // the previous row's upper bound to keep the rows contiguous.
                    if (nodeTypeClass.equals(ContinuousIntervalEN.class)) {

                        lowerNumericField.addFocusListener(new FocusListener() {

                            public void focusGained(FocusEvent arg0) {

                                // do nothing

                            }

                            public void focusLost(FocusEvent arg0) {

                                textFieldFocusLost(arg0.getSource());

                            }

                        });

                    }

                    this.add(lowerNumericField);

                    this.add(upperNumericField);

                    boolean range = true;

                    // Equal bounds mean a single-value state: the checkbox is created unticked and
                    // only the lower field shows.
                    if (lowerNumericValue == upperNumericValue) {

                        range = false;

                        upperNumericField.setVisible(false);

                    }

                    // Both calls insert at index i; the add controls for row i sit just above the
                    // row.
                    createSingleBoundCheckBox(i, range);

                    createAddButton(i);

                }

                // add buttons after the last state

                createAddButton(i);

                // Normalises the bounds as loaded, then refreshes the infinity placeholders,
                // before the dialog's boxes are ticked from what was read.
                reDistributeBounds();

                if (negInfReadIn) {

                    jCheckBoxNegInf.setSelected(true);

                }

                if (posInfReadIn) {

                    jCheckBoxPosInf.setSelected(true);

                }

            } catch (Exception e) {

                e.printStackTrace(Environment.err());

            }

        }

        /**
         * Builds numStates consecutive ten-wide ranges starting at zero. Example: 3 gives [0,10],
         * [10,20] and [20,30].
         */
        private List createDummyIntervalStates(int numStates) throws MinervaRangeException
        {

            List states = new ArrayList();

            for (int i = 0; i < numStates; i++)
            {
               ExtendedState es = new ExtendedState();
               double lower = i * 10;
               double upper = (i +1)* 10;
               es.setRange(new Range(lower, upper));
               // The numerical value is half the width, so each placeholder gets 5.0.
               es.setNumericalValue((upper- lower)/2);
               states.add(es);
            }

            return states;


        }

        /**
         * Ticked means the state is a range; unticked means a single value with the upper field
         * hidden.
         */
        private void createSingleBoundCheckBox(int index, boolean range) {

            JCheckBox singleBoundCheckbox = new JCheckBox("", range);

            singleBoundCheckbox

            .addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(java.awt.event.ActionEvent e) {

                    singleBound_actionPerformed(e);

                }

            });

            singleBoundCheckbox.setIcon(checkBoxIcon);

            singleBoundCheckbox.setSelectedIcon(selectedCheckBoxIcon);

            singleBoundCheckbox.setHorizontalAlignment(SwingConstants.CENTER);

            singleBoundCheckbox.setSize(selectedCheckBoxIcon

            .getIconWidth(), selectedCheckBoxIcon.getIconHeight());

            this.add(singleBoundCheckbox);

            // Inserted at index so the checkbox list stays aligned with the bound-field lists.
            extendedStatesSingleBoundCheckbox.add(index, singleBoundCheckbox);

        }

        /**
         * Adds one arrow, add button and wizard button. Their names carry the position each acts
         * on, since the action handlers read the index back from the name.
         */
        private void createAddButton(int index) {

            JLabel jLabelArrowHead = new JLabel();

            jLabelArrowHead.setIcon(adddStateArrowEnd);

            this.add(jLabelArrowHead);

            jLabelArrowHead.setSize(9, 16);

            jLabelArrowHead.setBorder(null);

            // The new controls are appended, not inserted at index; since they are identical,
            // renaming every later one by list position leaves each name equal to its position.
            addStateArrowHeads.add(jLabelArrowHead);

            JButton addButton = new JButton();

            addButton.addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(java.awt.event.ActionEvent e) {

                    addButton_actionPerformed(e);

                }

            });

            addButton.setSize(38, 16);

            // Example: with four buttons named 0 to 3, inserting at 1 appends a button named 1 at
            // position 4; the loop below then renames positions 2 to 4 as 2, 3 and 4.
            addButton.setName(String.valueOf(index));

            addStateButtonList.add(addButton);

            addButton.setIcon(addstateIcon);

            addButton.setBorder(null);

            addButton.setFocusPainted(false);

            addButton.setToolTipText("Add new state at position " + index);

            this.add(addButton);

            JButton addWizardButton = new JButton();

            addWizardButton

            .addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(java.awt.event.ActionEvent e) {

                    addWizardButton_actionPerformed(e);

                }

            });

            addWizardButton.setSize(47, 16);

            addWizardButton.setName(String.valueOf(index));

            addStateWizardButtonList.add(addWizardButton);

            addWizardButton.setIcon(addstatewizardIcon);

            addWizardButton.setBorder(null);

            addWizardButton.setFocusPainted(false);

            addWizardButton

            .setToolTipText("Add new state using wizard at position "

            + index);

            this.add(addWizardButton);

            // Renames from index + 1 on; entries before that already carry the right names.
            for (int i = index + 1; i < addStateWizardButtonList.size(); i++) {

                JButton addBut = (JButton) addStateButtonList.get(i);

                JButton addWizBut = (JButton) addStateWizardButtonList.get(i);

                addBut.setName(String.valueOf(i));

                addBut.setToolTipText("Add new state at position " + i);

                addWizBut.setName(String.valueOf(i));

                addWizBut

                .setToolTipText("Add new state using wizard at position "

                + i);

            }

        }

        /**
         * Opens the state wizard seeded from the neighbouring row and, on OK, inserts the wizard's
         * states at the clicked position, removing existing rows that the new range covers.
         */
        protected void addWizardButton_actionPerformed(ActionEvent e) {

            try {

                JButton addButtonX = (JButton) e.getSource();

                String name = addButtonX.getName();

                int index = Integer.parseInt(name);

                double startValue = 0.0;

                double endValue = 0.0;

                JTextField first;

                JTextField second;

                // The trailing add button has no row at its index, so the last row seeds the
                // wizard instead.
                if (index >= extendedStatesLowerBoundFields.size()) {

                    first = (JTextField) extendedStatesLowerBoundFields

                    .get(index - 1);

                    second = (JTextField) extendedStatesUpperBoundFields

                    .get(index - 1);

                }

                else {

                    first = (JTextField) extendedStatesLowerBoundFields

                    .get(index);

                    second = (JTextField) extendedStatesUpperBoundFields

                    .get(index);

                }

                // Text that does not parse is read as an open end: negative infinity for the
                // start, positive infinity for the end.
                try {

                    startValue = (new Double(first.getText()))

                    .doubleValue();

                } catch (Exception eff) {

                    startValue = Double.NEGATIVE_INFINITY;

                }

                try {

                    endValue = (new Double(second.getText())).doubleValue();

                } catch (Exception eff) {

                    endValue = Double.POSITIVE_INFINITY;

                }

                // For the trailing button the proposal is the next interval of the same width
                // after the last row. Example: continuous [0,10] proposes 10 to 20; integer [0,9]
                // proposes 10 to 19.
                if (index >= extendedStatesLowerBoundFields.size()) {

                    double interval = endValue - startValue;

                    if (nodeTypeClass.equals(IntegerIntervalEN.class)) {

                        startValue = endValue + 1;

                        endValue = startValue + interval;

                    }

                    else {

                        startValue = endValue;

                        endValue = startValue + interval;

                    }

                }

                StateCreationWizard scw = new StateCreationWizard(startValue,

                endValue, nodeTypeClass);

                scw.showModal((JFrame) GUIComponent
                        .getTopLevelComponent(this));

                boolean createStates = scw.isOKselected();

                // The wizard's own values are used; the seed is only its starting proposal.
                if (createStates) {

                    StateSizeCalculator ssc = scw.getStateSizeCalculator();

                    createRequiredStates(index, ssc.getStartValue(), ssc

                    .getEndValue(), ssc.getIntervalSize(), ssc

                    .getNumbOfStates(), scw.getRemoveAllPreviousStates(),

                    true);

                }

                // Bounds are normalised and the infinity placeholders refreshed even when the
                // wizard was cancelled.
                reDistributeBounds();

                resizeContents();

                negInfActionPerformed(false);

                posInfActionPerformed(false);

            } catch (Exception eee) {

                eee.printStackTrace(Environment.err());

            }

        }

        /**
         * Inserts noOfStates rows from positionIndex on, evenly dividing startValue to endValue,
         * and then removes either every other row or the old rows lying wholly inside the new
         * span.
         */
        private void createRequiredStates(int positionIndex, double startValue,

        double endValue, double intervalSize, double noOfStates,

        boolean removePreviousStates, boolean removeEncompassedStates) {

            List toRemove = new ArrayList();

            // Rows wholly inside the new span are collected before the insertions below, as field
            // objects rather than indices, because inserting shifts the indices.
            if (removeEncompassedStates && !removePreviousStates) {

                for (int j = 0; j < extendedStatesLowerBoundFields.size(); j++) {

                    JTextField lower = (JTextField) extendedStatesLowerBoundFields

                    .get(j);

                    JTextField upper = (JTextField) extendedStatesUpperBoundFields

                    .get(j);

                    double lowerVal = new Double(lower.getText().toString())

                    .doubleValue();

                    double upperVal = new Double(upper.getText().toString())

                    .doubleValue();

                    // Containment is judged by the row's lower and upper text. Example: a new span
                    // 10 to 30 covers an existing [15,20] but not [5,15]. A row with unparsable
                    // text throws here, and the caller's catch ends the action.
                    if (lowerVal >= startValue && upperVal <= endValue) {

                        toRemove.add(lower);

                    }

                    else if (nodeTypeClass.equals(IntegerIntervalEN.class)

                    && endValue + 1 == upperVal) {

                        // An integer row whose upper bound is endValue + 1 is reduced to a single
                        // value at its lower bound, its upper field hidden and its checkbox
                        // unticked.
                        JCheckBox check = (JCheckBox) extendedStatesSingleBoundCheckbox

                        .get(j);

                        upper.setVisible(false);

                        check.setSelected(false);

                    }

                }

            }

            int i = 0;

            double previousUpper = 0.0;

            for (i = 0; i < noOfStates; i++) {

                double lowerbound = 0.0;

                double upperbound = 0.0;

                // Continuous rows share their edges: row i spans start + i·w to start + (i+1)·w.
                if (nodeTypeClass.equals(ContinuousIntervalEN.class)) {

                    lowerbound = MathsHelper.removeRoundingError(startValue

                    + (i * intervalSize));

                    upperbound = MathsHelper.removeRoundingError(startValue

                    + ((i + 1) * intervalSize));

                }

                else {

                    // Integer rows are inclusive and do not share edges. Example: start 0, width
                    // 5, end 14 and three states give [0,4], [5,9] and [10,14]; the last row
                    // always ends at endValue.
                    if (i == 0) {

                        lowerbound = MathsHelper.removeRoundingError

                        (startValue);

                        upperbound = MathsHelper.removeRoundingError

                        (startValue + (intervalSize) - 1);

                    }

                    else if (i == noOfStates - 1) {

                        lowerbound = MathsHelper
                        .removeRoundingError(previousUpper + 1);

                        upperbound = MathsHelper.removeRoundingError(endValue);

                    }

                    else {

                        lowerbound = MathsHelper
                        .removeRoundingError(previousUpper + 1);

                        upperbound = MathsHelper
                        .removeRoundingError(lowerbound

                        + (intervalSize) - 1);

                    }

                    // Carries the upper bound forward so the next integer row starts one above it.
                    previousUpper = upperbound;

                }

                // Each new row goes in at positionIndex + i, keeping the generated rows in order.
                addStateToForm((i + positionIndex), lowerbound, upperbound);

            }

            // With removePreviousStates, every row outside the inserted block is removed, the rows
            // before it and the rows after it.
            if (removePreviousStates) {

                List statesToGo = new ArrayList();

                int j = 0;

                for (j = 0; j < positionIndex; j++) {

                    statesToGo.add(extendedStatesLowerBoundFields.get(j));

                }

                // Rows after the block start at positionIndex + noOfStates, because the block now
                // occupies those positions.
                for (int k = (int) (j + noOfStates); k <

                extendedStatesLowerBoundFields.size(); k++) {

                    statesToGo.add(extendedStatesLowerBoundFields.get(k));

                }

                // Removal runs with validity on, so the bounds are redistributed after each row
                // goes.
                for (i = 0; i < statesToGo.size(); i++) {

                    simpleRemoveExtendedState(((JTextField) statesToGo.get(i)),

                    true);

                }

            }

            else if (toRemove.size() > 0) {

                // Covered rows are removed without redistributing in between.
                for (int j = 0; j < toRemove.size(); j++) {

                    simpleRemoveExtendedState((JTextField) toRemove.get(j),

                    false);

                }

            }

        }

        /**
         * Inserts one row at position with the given bounds, keeping all per-state lists aligned,
         * and marks the dialog for a forced update.
         */
        private void addStateToForm(int position, double lowerBound,

        double upperBound) {

            JTextField lowerNumericField;

            JTextField upperNumericField;

            if (nodeTypeClass.equals(ContinuousIntervalEN.class)) {

                lowerNumericField = new JTextField();

                filterTextFieldNumerically(lowerNumericField, true, true);

                lowerNumericField.setText(String.valueOf(lowerBound));

                upperNumericField = new JTextField();

                filterTextFieldNumerically(upperNumericField, true, true);

                upperNumericField.setText(String.valueOf(upperBound));

            }

            else {

                lowerNumericField = new JTextField();

                filterTextFieldNumerically(lowerNumericField, true, false);

                // Integer bounds are truncated to whole numbers for display. Example: 3.9 becomes
                // "3".
                lowerNumericField.setText(String

                .valueOf(new Double(String.valueOf(lowerBound))

                .intValue()));

                upperNumericField = new JTextField();

                filterTextFieldNumerically(upperNumericField, true, false);

                upperNumericField.setText(String

                .valueOf(new Double(String.valueOf(upperBound))

                .intValue()));

            }

            lowerNumericField.setBorder(BorderFactory

            .createLineBorder(GenericDialogGC.borderColour));

            lowerNumericField.setOpaque(true);

            lowerNumericField.setVisible(true);

            // Continuous lower fields keep the previous row's upper bound in step when they lose
            // focus.
            if (nodeTypeClass.equals(ContinuousIntervalEN.class)) {

                lowerNumericField.addFocusListener(new FocusListener() {

                    public void focusGained(FocusEvent arg0) {

                        // do nothing

                    }

                    public void focusLost(FocusEvent arg0) {

                        textFieldFocusLost(arg0.getSource());

                    }

                });

            }

            upperNumericField.setBorder(BorderFactory

            .createLineBorder(GenericDialogGC.borderColour));

            upperNumericField.setOpaque(true);

            upperNumericField.setBackground(java.awt.Color.white);

            upperNumericField.setVisible(true);

            // Both bound lists receive the new fields at the same index, so index i always names
            // one state in every list.
            extendedStatesLowerBoundFields.add(position, lowerNumericField);

            extendedStatesUpperBoundFields.add(position, upperNumericField);

            lowerNumericField.addMouseListener(new PopupListener());

            upperNumericField.addMouseListener(new PopupListener());

            this.add(lowerNumericField);

            this.add(upperNumericField);

            boolean range = true;

            // Equal bounds create a single-value row with its checkbox unticked and upper field
            // hidden.
            if (upperBound == lowerBound) {

                range = false;

                upperNumericField.setVisible(false);

            }

            createSingleBoundCheckBox(position, range);

            createAddButton(position);

            // Sets the inherited flag so the edited rows are carried through on Apply.
            forceUpdateOnIsApply = true;

        }

        /**
         * Inserts a default row at the button's position next to its neighbour; reDistributeBounds
         * then moves the rows into order.
         */
        private void addButton_actionPerformed(java.awt.event.ActionEvent e) {

            JButton addButtonX = (JButton) e.getSource();

            String name = addButtonX.getName();

            int index = Integer.parseInt(name);

            double d = 0.0;

            try {

                // The trailing button reads the last row's upper bound; any other button reads the
                // lower bound of the row it sits above.
                if (index >= extendedStatesLowerBoundFields.size()) {

                    JTextField tmp = (JTextField) extendedStatesUpperBoundFields

                    .get(index - 1);

                    d = (new Double(tmp.getText())).doubleValue();

                }

                else {

                    JTextField tmp = (JTextField) extendedStatesLowerBoundFields

                    .get(index);

                    d = (new Double(tmp.getText())).doubleValue();

                }

            } catch (IndexOutOfBoundsException e1) {

                // no neighbouring state, keep the default value

            }

            // Continuous rows get [d, d+1]; integer rows get [d-2, d-1], placing the new row just
            // below the value read. Example: a lower bound of 20 gives [20,21] or [18,19].
            if (nodeTypeClass.equals(ContinuousIntervalEN.class)) {

                addStateToForm(index, d, d + 1);

            }

            else {

                addStateToForm(index, d - 2, d - 1);

            }

            // Normalises bounds and refreshes placeholders after the insertion so the new row fits
            // its neighbours.
            reDistributeBounds();

            resizeContents();

            negInfActionPerformed(false);

            posInfActionPerformed(false);

        }

        /**
         * Switches a row between range and single value. Unticking keeps the lower bound as a
         * single-value row and moves the rest of the old range into a new row after it.
         */
        private void singleBound_actionPerformed(java.awt.event.ActionEvent e) {

            JCheckBox jcb = (JCheckBox) e.getSource();

            // The row index comes from the checkbox's position in its list, which stays aligned
            // with the bound lists.
            int index = extendedStatesSingleBoundCheckbox.indexOf(jcb);

            JTextField jtf = (JTextField) extendedStatesUpperBoundFields

            .get(index);

            JTextField jtfLow = (JTextField) extendedStatesLowerBoundFields

            .get(index);

            if (jcb.isSelected()) {

                jtf.setVisible(true);

            }

            else {

                // The upper text is read before being overwritten with the lower, so the old range
                // can still be split.
                jtf.setVisible(false);

                double curUp = new Double(jtf.getText().toString())

                .doubleValue();

                double curLow = (new Double(jtfLow.getText().toString()))

                .doubleValue();

                jtf.setText(jtfLow.getText());

                double diff = curUp - curLow;

                // A range with no interior is split into a single value at the old upper bound.
                // Example: integer [3,4] becomes [3,3] plus [4,4].
                if ((nodeTypeClass.equals(IntegerIntervalEN.class) && diff == 1)

                || (nodeTypeClass.equals(ContinuousIntervalEN.class) && diff == 0)) {

                    addStateToForm(extendedStatesSingleBoundCheckbox

                    .indexOf(jcb)

                    + 1, curUp, curUp);

                }

                else {

                    // Integer ranges continue one above the kept value. Example: [3,7] becomes
                    // [3,3] plus [4,7]; continuous [0,10] becomes [0,0] plus [0,10].
                    if (nodeTypeClass.equals(IntegerIntervalEN.class)) {

                        addStateToForm(extendedStatesSingleBoundCheckbox

                        .indexOf(jcb)

                        + 1, curLow + 1, curUp);

                    }

                    else {

                        addStateToForm(extendedStatesSingleBoundCheckbox

                        .indexOf(jcb)

                        + 1, curLow, curUp);

                    }

                }

            }

            // For continuous rows the neighbouring checkboxes are enabled or disabled to follow
            // this one's state.
            if (nodeTypeClass.equals(ContinuousIntervalEN.class)) {

                JCheckBox prev = null;

                JCheckBox next = null;

                if (index != 0) {

                    prev = (JCheckBox) extendedStatesSingleBoundCheckbox
                            .get(index - 1);

                }

                if (index != extendedStatesSingleBoundCheckbox.size() - 1) {

                    next = (JCheckBox) extendedStatesSingleBoundCheckbox
                            .get(index + 1);

                }

                if (prev != null) {

                    prev.setEnabled(jcb.isSelected());

                }

                if (next != null) {

                    next.setEnabled(jcb.isSelected());

                }

            }

            reDistributeBounds();

            negInfActionPerformed(false);

            posInfActionPerformed(false);

            resizeContents();

        }

        /**
         * Enables or disables the checkboxes directly before and after index, skipping a side
         * where no row exists.
         */
        private void setSurroundingSingleBounds(int index, boolean state) {

            JCheckBox prev = null;

            JCheckBox next = null;

            if (index != 0) {

                prev = (JCheckBox) extendedStatesSingleBoundCheckbox
                        .get(index - 1);

            }

            if (index != extendedStatesSingleBoundCheckbox.size() - 1) {

                next = (JCheckBox) extendedStatesSingleBoundCheckbox
                        .get(index + 1);

            }

            if (prev != null) {

                prev.setEnabled(state);

            }

            if (next != null) {

                next.setEnabled(state);

            }

        }

        /**
         * Every caller gets the same sequence: type-specific bound normalisation, then a refresh
         * of both infinity placeholders with no state removal.
         */
        private void reDistributeBounds() {

            if (nodeTypeClass.equals(ContinuousIntervalEN.class)) {

                reDistributeContinuousBounds();

            }

            else {

                reDistributeIntegerBounds();

            }

            negInfActionPerformed(false);

            posInfActionPerformed(false);

        }

        /**
         * Walks the rows in order so that each lower bound equals the previous upper bound,
         * repairing empty ranges and moving later rows when a row has to grow.
         */
        private void reDistributeContinuousBounds() {

            double previousLower = 0.0;

            double previousUpper = 0.0;

            double previousInterval = 0.0;

            for (int i = 0; i < extendedStatesLowerBoundFields.size(); i++) {

                JTextField jtfLower = (JTextField) extendedStatesLowerBoundFields

                .get(i);

                JTextField jtfUpper = (JTextField) extendedStatesUpperBoundFields

                .get(i);

                JCheckBox jcb = (JCheckBox) extendedStatesSingleBoundCheckbox

                .get(i);

                double currentLower = 0.0;

                double currentUpper = 0.0;

                currentLower = Double.valueOf(jtfLower.getText()).doubleValue();

                currentUpper = Double.valueOf(jtfUpper.getText()).doubleValue();

                double currentInterval = currentUpper - currentLower;

                // A width of exactly 1E38 is treated as 1 for the repairs below.
                if (currentInterval == 1E38) {

                    currentInterval = 1;

                }

                // An empty or reversed range on a range row is repaired according to where the row
                // sits.
                if (currentInterval <= 0 && jcb.isSelected()) {

                    // The first row has no predecessor, so its lower bound moves down by 1.
                    if (i == 0) {

                        currentLower -= 1;

                        String s = Double.toString(currentLower);

                        jtfLower.setText(s);

                    }

                    else if (i == extendedStatesLowerBoundFields.size() - 1) {

                        // The last row becomes one unit wide starting at the previous upper bound.
                        currentLower = previousUpper;

                        currentUpper = currentLower + 1;

                        String s = Double.toString(currentUpper);

                        String sL = Double.toString(currentLower);

                        jtfLower.setText(sL);

                        jtfUpper.setText(s);

                    }

                    else {

                        // A middle row takes the previous row's width starting at its upper bound,
                        // and every later row moves up by that width.
                        currentLower = previousUpper;

                        double newUpper = currentLower + previousInterval;

                        currentUpper = newUpper;

                        jtfUpper.setText(Double.toString(newUpper));

                        jtfLower.setText(Double.toString(currentLower));

                        for (int j = i + 1; j < extendedStatesLowerBoundFields

                        .size(); j++) {

                            JTextField tmpjtfLower = (JTextField) extendedStatesLowerBoundFields

                            .get(j);

                            JTextField tmpjtfUpper = (JTextField) extendedStatesUpperBoundFields

                            .get(j);

                            double tmpNewLower = (Double.valueOf(tmpjtfLower

                            .getText()).doubleValue() + previousInterval);

                            double tmpNewUpper = (Double.valueOf(

                            tmpjtfUpper.getText()).doubleValue() + previousInterval);

                            tmpjtfLower.setText(Double.toString(tmpNewLower));

                            tmpjtfUpper.setText(Double.toString(tmpNewUpper));

                        }

                    }

                }

                // Amount by which later rows must move when this row's upper bound is pushed up.
                double modifyBy = 0.0;

                // Overlap with the previous row is removed by raising this lower bound. Example:
                // [0,10] then [8,15] becomes [10,15].
                if (i != 0 && currentLower < previousUpper) {

                    // lowerbound must begin where last one finished

                    // meaning that upper bound is also pushed up

                    // if the interval becomes empty

                    jtfLower.setText(String.valueOf(previousUpper));

                    // If raising the lower bound empties the row, a range row keeps its old width
                    // and a single-value row collapses to the new lower bound. Example: [0,10],
                    // [5,8], [8,12] gives [10,13], and the third row moves by 5 to [13,17].
                    currentLower = previousUpper;

                    double updatedInterval = currentUpper - currentLower;

                    if (updatedInterval <= 0) {

                        double tmpOldUpper = currentUpper;

                        if (jcb.isSelected()) {

                            currentUpper = currentLower + currentInterval;

                        }

                        else {

                            currentUpper = currentLower;

                        }

                        jtfUpper.setText(String.valueOf(currentUpper));

                        currentInterval = currentUpper - currentLower;

                        modifyBy = currentUpper - tmpOldUpper;

                    }

                }

                else if (i != 0 && (currentLower - previousUpper) != 0) {

                    // lowerbound must begin where last one finished

                    currentLower = previousUpper;

                    jtfLower.setText(String.valueOf(currentLower));

                    currentInterval = currentUpper - currentLower;

                }

                // Later rows move by exactly the amount this row's upper bound moved, keeping
                // their own widths.
                if (modifyBy != 0) {

                    for (int j = i + 1; j < extendedStatesLowerBoundFields

                    .size(); j++) {

                        JTextField tmpjtfLower = (JTextField) extendedStatesLowerBoundFields

                        .get(j);

                        JTextField tmpjtfUpper = (JTextField) extendedStatesUpperBoundFields

                        .get(j);

                        double tmpNewLower = (Double.valueOf(tmpjtfLower

                        .getText()).doubleValue() + modifyBy);

                        double tmpNewUpper = (Double.valueOf(

                        tmpjtfUpper.getText()).doubleValue() + modifyBy);

                        tmpjtfLower.setText(Double.toString(tmpNewLower));

                        tmpjtfUpper.setText(Double.toString(tmpNewUpper));

                    }

                }

                previousLower = currentLower;

                previousUpper = currentUpper;

                previousInterval = currentInterval;

            }

        }

        /**
         * Integer version: each row must start one above the previous upper bound, widths are
         * counted inclusively, and empty or reversed ranges are widened, moving later rows as
         * needed.
         */
        private void reDistributeIntegerBounds() {

            // Single-value rows first copy their lower bound into the upper field, so the checks
            // below see matching bounds.
            for (int j = 0; j < extendedStatesLowerBoundFields.size(); j++) {

                JTextField lower = (JTextField) extendedStatesLowerBoundFields

                .get(j);

                textFieldFocusLost(lower);

            }

            int previousLower = 0;

            int previousUpper = 0;

            int previousInterval = 0;

            for (int i = 0; i < extendedStatesLowerBoundFields.size(); i++) {

                JTextField jtfLower = (JTextField) extendedStatesLowerBoundFields

                .get(i);

                JTextField jtfUpper = (JTextField) extendedStatesUpperBoundFields

                .get(i);

                JCheckBox jcb = (JCheckBox) extendedStatesSingleBoundCheckbox

                .get(i);

                int currentLower = 0;

                int currentUpper = 0;

                currentLower = Double.valueOf(jtfLower.getText()).intValue();

                currentUpper = Double.valueOf(jtfUpper.getText()).intValue();

                // Inclusive width: [5,9] has width 5 and a single value such as [5,5] has width 1.
                int currentInterval = currentUpper - currentLower + 1;

                double dubCurrentLower = Double.valueOf(jtfLower.getText());

                double dubCurrentUpper = Double.valueOf(jtfUpper.getText());

                double dubCurrentInterval = dubCurrentUpper

                - dubCurrentLower + 1;

                // Rows whose width reaches 1E38 are treated as width 1.
                if (dubCurrentInterval >= 1E38) {

                    currentInterval = 1;

                }

                // A gap or overlap with the previous row moves the lower bound to previous upper +
                // 1, and the width is then taken as upper minus lower without the +1.
                if (i > 0 && (currentLower - previousUpper) != 1) {

                    currentLower = previousUpper + 1;

                    jtfLower.setText(String.valueOf(currentLower));

                    currentInterval = currentUpper - currentLower;

                }

                // Width 1 or less is either a proper single value or a broken range to widen.
                if (currentInterval <= 1) {

                    // A single-value row with width 1 only needs its upper field brought level
                    // with its lower.
                    if (currentInterval == 1 && !jcb.isSelected()) {

                        if (!jcb.isSelected()) {

                            jtfUpper.setText(jtfLower.getText());

                            currentUpper = currentLower;

                        }

                    }

                    else {

                        // The amount to widen by: a negative or zero width becomes 2 minus it, and
                        // a width of 1 takes the previous row's width when that is larger.
                        int value = currentInterval;

                        if (value < 1) {

                            value = 2 - value;

                        }

                        else if (previousInterval > value) {

                            value = previousInterval;

                        }

                        // The first row has no predecessor to follow, so its lower bound moves
                        // down by 1.
                        if (i == 0) {

                            currentLower -= 1;

                            jtfLower.setText(String.valueOf(currentLower));

                        }

                        else {

                            // Widening by at least 2 guarantees the upper bound ends above the
                            // lower. Example: [5,3] gives width -1, so value 3 and the row becomes
                            // [5,6].
                            if (value == 1) {

                                value = 2;

                            }

                            currentUpper += value;

                            jtfLower.setText(String.valueOf(currentLower));

                            // A single-value row keeps upper equal to lower even after widening.
                            if (!jcb.isSelected()) {

                                currentUpper = currentLower;

                            }

                            jtfUpper.setText(String.valueOf(currentUpper));

                            // Once one later row has to move, every row after it moves by the same
                            // amount, so their spacing is kept.
                            boolean continueModifying = false;

                            for (int j = i + 1; j < extendedStatesLowerBoundFields

                            .size(); j++) {

                                JTextField tmpjtfLower = (JTextField) extendedStatesLowerBoundFields

                                .get(j);

                                JTextField tmpjtfUpper = (JTextField) extendedStatesUpperBoundFields

                                .get(j);

                                int tmpNewLower = Integer.valueOf(

                                tmpjtfLower.getText()).intValue();

                                int tmpNewUpper = Integer.valueOf(

                                tmpjtfUpper.getText()).intValue();

                                // shift following states once one of them overlaps

                                if ((tmpNewUpper - tmpNewLower) <= 0

                                || tmpNewLower < currentUpper || continueModifying) {

                                    continueModifying = true;

                                    tmpNewLower += value;

                                    tmpNewUpper += value;

                                    tmpjtfLower.setText(String

                                    .valueOf(tmpNewLower));

                                    tmpjtfUpper.setText(String

                                    .valueOf(tmpNewUpper));

                                }

                            }

                        }

                    }

                }

                previousLower = currentLower;

                previousUpper = currentUpper;

                // Inclusive width of the row just settled, used by the next row's repair.
                previousInterval = (currentUpper - currentLower) + 1;

            }

        }

        /**
         * Lays the rows out 30 pixels apart from y = 10: checkbox, lower field and upper field,
         * then the row's add controls raised 10 pixels so they sit between this row and the one
         * above.
         */
        public void resizeContents() {

            if (preResizeCodeProcessing()) {

                // Visibility and enabled states are reset before positioning, so infinity
                // placeholders drawn afterwards cover the right fields.
                resetVisibility();

                final int OFFSET = 10;

                int panelWidth = getPanelWidth();

                int panelHeight = getPanelHeight();

                final int TEXT_FIELD_WIDTH = 80;

                final int TEXT_FIELD_HEIGHT = 20;

                final int ADD_BUTTON_WIDTH = 16;

                final int NUMERIC_FIELD_WIDTH = 75;

                int yPos = 10;

                for (int i = 0; i < extendedStatesLowerBoundFields.size(); i++) {

                    int xPos = 10;

                    // These guards let a row be drawn even if the checkbox or upper lists are
                    // shorter than the lower list.
                    if (i < extendedStatesSingleBoundCheckbox.size()) {

                        JCheckBox jcbSingle = (JCheckBox) extendedStatesSingleBoundCheckbox

                        .get(i);

                        jcbSingle.reshape(xPos, yPos, selectedCheckBoxIcon

                        .getIconWidth(), selectedCheckBoxIcon

                        .getIconHeight());

                        xPos = xPos + selectedCheckBoxIcon.getIconWidth() + 20;

                    }

                    if (i < extendedStatesLowerBoundFields.size()) {

                        JTextField jftLower = (JTextField) extendedStatesLowerBoundFields

                        .get(i);

                        jftLower.reshape(xPos, yPos, NUMERIC_FIELD_WIDTH,

                        TEXT_FIELD_HEIGHT);

                        xPos += NUMERIC_FIELD_WIDTH + 15;

                    }

                    if (i < extendedStatesUpperBoundFields.size()) {

                        JTextField jftUpper = (JTextField) extendedStatesUpperBoundFields

                        .get(i);

                        jftUpper.reshape(xPos, yPos, NUMERIC_FIELD_WIDTH,

                        TEXT_FIELD_HEIGHT);

                        // Only the last continuous upper field is editable; every other upper
                        // bound follows the next row's lower field through the focus-lost sync.
                        if (nodeTypeClass.equals(ContinuousIntervalEN.class)) {

                            if (i == extendedStatesUpperBoundFields.size() - 1) {

                                jftUpper.setEnabled(true);

                            }

                            else {

                                jftUpper.setEnabled(false);

                            }

                        }

                    }

                    xPos += NUMERIC_FIELD_WIDTH + 15;

                    // The add controls for row i are placed just above it, since inserting at i
                    // puts the new row before the current row i.
                    JLabel nextArrowHead = (JLabel) addStateArrowHeads.get(i);

                    nextArrowHead.reshape(xPos, yPos - 10, 9, 16);

                    xPos = getRight(nextArrowHead);

                    JButton nextAddButton = (JButton) addStateButtonList

                    .get(i);

                    nextAddButton.reshape(xPos, yPos - 10, 38, 16);

                    xPos = getRight(nextAddButton);

                    JButton nextAddWizardButton = (JButton) addStateWizardButtonList

                    .get(i);

                    nextAddWizardButton.reshape(xPos, yPos - 10, 47, 16);

                    // Rows advance by 30 pixels. Example: the third row sits at y = 70 and its add
                    // controls at y = 60.
                    yPos += 30;

                }

                // final addButton

                JLabel nextArrowHead = (JLabel) addStateArrowHeads

                .get(addStateArrowHeads.size() - 1);

                JButton nextAddButton = (JButton) addStateButtonList

                .get(addStateButtonList.size() - 1);

                // The trailing add controls go below the last row at a fixed x of 190 plus the
                // checkbox column width.
                int singleBound = 20 + selectedCheckBoxIcon.getIconWidth();

                nextArrowHead.reshape(190 + singleBound, yPos - 10, 9, 16);

                nextAddButton.reshape(190 + singleBound + 9, yPos - 10, 38, 16);

                int depth = getRight(nextAddButton);

                JButton nextAddWizardButton = (JButton) addStateWizardButtonList

                .get(addStateWizardButtonList.size() - 1);

                nextAddWizardButton.reshape(depth, yPos - 10, 47, 16);

                if (postResizeProcessing()) {

                    resizeContents();

                }

            }

        }

        /**
         * Sets every bound field white, clearing both yellow selection and red invalid marks.
         */
        public void deselectAllStates() {

            for (int i = 0; i < extendedStatesLowerBoundFields.size(); i++) {

                ((JTextField) extendedStatesLowerBoundFields.get(i))

                .setBackground(Color.WHITE);

                ((JTextField) extendedStatesUpperBoundFields.get(i))

                .setBackground(Color.WHITE);

            }

        }

        /**
         * Rebuilt on each right click so the delete item acts on the field that was clicked.
         */
        public void constructPopupMenu(final JTextField jTextField) {

            this.jPopup.removeAll();

            removeMenuItem = new JMenuItem("Delete Selected");

            this.jPopup.add(removeMenuItem);

            removeMenuItem

            .addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(java.awt.event.ActionEvent e) {

                    removeExtendedState(jTextField);

                }

            });

        }

        /**
         * Removes one state's row and controls without asking. The rows kept at the minimum are
         * refused silently, and performValidity decides whether the bounds are normalised
         * afterwards.
         */
        public void simpleRemoveExtendedState(JTextField jtextfield,

        boolean performValidity) {

            // Refused when it would leave no row, or only rows covered by ticked infinity boxes:
            // one row; the finite row of two next to ticked negative or positive infinity; the
            // middle row of three with both ticked.
            if (extendedStatesLowerBoundFields.size() == 1

            || (extendedStatesLowerBoundFields.size() == 2

            && jCheckBoxNegInf.isSelected()

            && getIndexOfJTextFieldInList(jtextfield) == 1)

            || (extendedStatesUpperBoundFields.size() == 2

            && jCheckBoxPosInf.isSelected()

            && getIndexOfJTextFieldInList(jtextfield) == 0)

            || (extendedStatesLowerBoundFields.size() == 3

            && jCheckBoxNegInf.isSelected()

            && jCheckBoxPosInf.isSelected()

            && getIndexOfJTextFieldInList(jtextfield) == 1)) {

                // the state cannot be removed

            }

            else {

                // The field may be a lower or an upper one; a field in neither list ends the call
                // before any renumbering.
                int index;

                if (extendedStatesLowerBoundFields.contains(jtextfield)) {

                    index = extendedStatesLowerBoundFields.indexOf(jtextfield);

                }

                else if (extendedStatesUpperBoundFields.contains(jtextfield)) {

                    index = extendedStatesUpperBoundFields.indexOf(jtextfield);

                }

                else {

                    return;

                }

                JTextField lowerJTF = (JTextField) extendedStatesLowerBoundFields

                .get(index);

                JTextField upperJTF = (JTextField) extendedStatesUpperBoundFields

                .get(index);

                JLabel addArrow = (JLabel) addStateArrowHeads.get(index);

                JButton addBut = (JButton) addStateButtonList.get(index);

                JButton addWizBut = (JButton) addStateWizardButtonList

                .get(index);

                JCheckBox singleCheck = (JCheckBox) extendedStatesSingleBoundCheckbox

                .get(index);

                // One entry is removed from each of the six lists at the same index, which keeps
                // three lists at one per state and three at one per state plus one.
                extendedStatesLowerBoundFields.remove(lowerJTF);

                extendedStatesUpperBoundFields.remove(upperJTF);

                addStateButtonList.remove(addBut);

                addStateWizardButtonList.remove(addWizBut);

                addStateArrowHeads.remove(addArrow);

                extendedStatesSingleBoundCheckbox.remove(singleCheck);

                this.remove(lowerJTF);

                this.remove(upperJTF);

                this.remove(addArrow);

                this.remove(addBut);

                this.remove(addWizBut);

                this.remove(singleCheck);

            }

            // reset names

            for (int i = 0; i < addStateWizardButtonList.size(); i++) {

                JButton addBut = (JButton) addStateButtonList.get(i);

                JButton addWizBut = (JButton) addStateWizardButtonList.get(i);

                addBut.setName(String.valueOf(i));

                addBut.setToolTipText("Add new state at position " + i);

                addWizBut.setName(String.valueOf(i));

                addWizBut

                .setToolTipText("Add new state using wizard at position "

                + i);

            }

            // Lays out before the optional normalisation, so a caller that removes several rows
            // with validity off gets a layout after each.
            resizeContents();

            // createRequiredStates passes false for covered rows and true when clearing everything
            // outside the new block.
            if (performValidity) {

                reDistributeBounds();

                negInfActionPerformed(false);

                posInfActionPerformed(false);

            }

            // Sets the inherited flag so the removal is carried through on Apply.
            forceUpdateOnIsApply = true;

        }

        /**
         * Removes the clicked row together with every row highlighted yellow, refusing with a
         * message when only infinity-covered rows would remain, and never removing the last row.
         */
        public void removeExtendedState(JTextField jtextfield) {

            List tmpLower = new ArrayList();

            List tmpUpper = new ArrayList();

            List tmpAddBut = new ArrayList();

            List tmpArrow = new ArrayList();

            List tmpWizBut = new ArrayList();

            List tmpCheck = new ArrayList();

            // These three checks match those in simpleRemoveExtendedState, each with a message
            // dialog.
            if (

            (extendedStatesLowerBoundFields.size() == 2

            && jCheckBoxNegInf.isSelected()

            && getIndexOfJTextFieldInList(jtextfield) == 1)) {

                String dialog = "A node must have at least one non infinity state";

                JOptionPane.showMessageDialog(this, dialog,

                "State Not Removed", JOptionPane.ERROR_MESSAGE);

            }

            else if ((extendedStatesUpperBoundFields.size() == 2

            && jCheckBoxPosInf.isSelected()

            && getIndexOfJTextFieldInList(jtextfield) == 0)) {

                String dialog = "A node must have at least one non infinity state";

                JOptionPane.showMessageDialog(this, dialog,

                "State Not Removed", JOptionPane.ERROR_MESSAGE);

            }

            else if ((extendedStatesLowerBoundFields.size() == 3

            && jCheckBoxNegInf.isSelected()

            && jCheckBoxPosInf.isSelected()

            && getIndexOfJTextFieldInList(jtextfield) == 1)) {

                String dialog = "A node must have at least one non infinity state";

                JOptionPane.showMessageDialog(this, dialog,

                "State Not Removed", JOptionPane.ERROR_MESSAGE);

            }

            else {

                boolean bottomStatePresent = false;

                boolean topStatePresent = false;

                // Rows are collected before any is removed, because removal shifts the indices the
                // lists are read with.
                for (int i = 0; i < extendedStatesLowerBoundFields.size(); i++) {

                    JTextField jtfLow = (JTextField) extendedStatesLowerBoundFields

                    .get(i);

                    JTextField jtfUp = (JTextField) extendedStatesUpperBoundFields

                    .get(i);

                    // A row is taken if either field is yellow or either is the clicked field.
                    if ((jtfLow.getBackground() == Color.YELLOW)

                    || (jtfUp.getBackground() == Color.YELLOW)

                    || (jtfLow.equals(jtextfield))

                    || (jtfUp.equals(jtextfield))) {

                        int index = extendedStatesLowerBoundFields

                        .indexOf(jtfLow);

                        tmpLower.add(jtfLow);

                        tmpUpper.add(jtfUp);

                        tmpArrow.add(addStateArrowHeads.get(index));

                        tmpAddBut.add(addStateButtonList.get(index));

                        tmpWizBut.add(addStateWizardButtonList.get(index));

                        tmpCheck.add(extendedStatesSingleBoundCheckbox

                        .get(index));

                        if (index == 0) {

                            bottomStatePresent = true;

                        }

                        if (index == extendedStatesLowerBoundFields.size() - 1) {

                            topStatePresent = true;

                        }

                    }

                }

                // Removing the first row unticks negative infinity, so the placeholder does not
                // move onto the next row.
                if (bottomStatePresent

                && jCheckBoxNegInf.isSelected()

                && tmpLower

                .contains(extendedStatesLowerBoundFields.get(0))) {

                    jCheckBoxNegInf.setSelected(false);

                }

                if (topStatePresent

                && jCheckBoxPosInf.isSelected()

                && tmpUpper

                .contains(extendedStatesUpperBoundFields

                .get(extendedStatesUpperBoundFields.size() - 1))) {

                    jCheckBoxPosInf.setSelected(false);

                }

                // Each collected row is removed in turn; once one row is left, the rest are
                // refused with a message per leftover.
                for (int i = 0; i < tmpLower.size(); i++) {

                    // The minimum is checked against the live list, which shrinks as rows go.
                    if (extendedStatesLowerBoundFields.size() == 1) {

                        String dialog = "A node must have at least one state";

                        JOptionPane.showMessageDialog(this, dialog,

                        "Final State Not Removed", JOptionPane.ERROR_MESSAGE);

                    }

                    else {

                        extendedStatesLowerBoundFields.remove(tmpLower.get(i));

                        this.remove((JTextField) tmpLower.get(i));

                        extendedStatesUpperBoundFields.remove(tmpUpper.get(i));

                        this.remove((JTextField) tmpUpper.get(i));

                        addStateArrowHeads.remove(tmpArrow.get(i));

                        this.remove((JLabel) tmpArrow.get(i));

                        addStateButtonList.remove(tmpAddBut.get(i));

                        this.remove((JButton) tmpAddBut.get(i));

                        addStateWizardButtonList.remove(tmpWizBut.get(i));

                        this.remove((JButton) tmpWizBut.get(i));

                        extendedStatesSingleBoundCheckbox.remove(tmpCheck

                        .get(i));

                        this.remove((JCheckBox) tmpCheck.get(i));

                    }

                }

                // reset names

                for (int i = 0; i < addStateWizardButtonList.size(); i++) {

                    JButton addBut = (JButton) addStateButtonList.get(i);

                    JButton addWizBut = (JButton) addStateWizardButtonList

                    .get(i);

                    addBut.setName(String.valueOf(i));

                    addBut.setToolTipText("Add new state at position " + i);

                    addWizBut.setName(String.valueOf(i));

                    addWizBut

                    .setToolTipText("Add new state using wizard at position "

                    + i);

                }

                // Bounds are normalised once after all removals, not after each.
                reDistributeBounds();

                negInfActionPerformed(false);

                posInfActionPerformed(false);

                resizeContents();

                forceUpdateOnIsApply = true;

            }

        }

        /**
         * Matches by identity against both fields of each row; -1 means the field is in neither
         * list, which no removal check will match.
         */
        private int getIndexOfJTextFieldInList(JTextField jtf) {

            for (int i = 0; i < extendedStatesLowerBoundFields.size(); i++) {

                JTextField lower = (JTextField) extendedStatesLowerBoundFields

                .get(i);

                JTextField upper = (JTextField) extendedStatesUpperBoundFields

                .get(i);

                if (lower == jtf || upper == jtf) {

                    return i;

                }

            }

            return -1;

        }

        /**
         * Keeps only the first row, resets it to [0,10] and unticks both infinity boxes.
         */
        public void removeAllStates() {

            if (extendedStatesLowerBoundFields.size() == 1) {

                String dialog = "A node must have at least one state";

                JOptionPane.showMessageDialog(this, dialog,

                "Final State Not Removed", JOptionPane.ERROR_MESSAGE);

            }

            else {

                if (jCheckBoxNegInf.isSelected()) {

                    jCheckBoxNegInf.setSelected(false);

                }

                if (jCheckBoxPosInf.isSelected()) {

                    jCheckBoxPosInf.setSelected(false);

                }

                // Removing index 1 repeatedly keeps row 0; the add lists keep two entries, the
                // positions before and after the remaining row.
                while (extendedStatesLowerBoundFields.size() > 1) {

                    this.remove((JTextField) extendedStatesLowerBoundFields

                    .get(1));

                    extendedStatesLowerBoundFields

                    .remove(extendedStatesLowerBoundFields.get(1));

                    this.remove((JTextField) extendedStatesUpperBoundFields

                    .get(1));

                    extendedStatesUpperBoundFields

                    .remove(extendedStatesUpperBoundFields.get(1));

                    this.remove((JButton) addStateButtonList.get(1));

                    this.remove((JLabel) addStateArrowHeads.get(1));

                    addStateArrowHeads.remove(addStateArrowHeads.get(1));

                    addStateButtonList.remove(addStateButtonList.get(1));

                    this.remove((JButton) addStateWizardButtonList.get(1));

                    addStateWizardButtonList

                    .remove(addStateWizardButtonList.get(1));

                    this.remove((JCheckBox) extendedStatesSingleBoundCheckbox

                    .get(1));

                    extendedStatesSingleBoundCheckbox

                    .remove(extendedStatesSingleBoundCheckbox.get(1));

                }

                // reset names

                for (int i = 0; i < addStateWizardButtonList.size(); i++) {

                    JButton addBut = (JButton) addStateButtonList.get(i);

                    JButton addWizBut = (JButton) addStateWizardButtonList

                    .get(i);

                    addBut.setName(String.valueOf(i));

                    addBut.setToolTipText("Add new state at position " + i);

                    addWizBut.setName(String.valueOf(i));

                    addWizBut

                    .setToolTipText("Add new state using wizard at position "

                    + i);

                }

                JTextField jtextLower = (JTextField) extendedStatesLowerBoundFields

                .get(0);

                JTextField jtextUpper = (JTextField) extendedStatesUpperBoundFields

                .get(0);

                // The kept row's bounds are reset; its checkbox is left as it was.
                jtextLower.setText("0");

                jtextUpper.setText("10");

                resizeContents();

                negInfActionPerformed(false);

                posInfActionPerformed(false);

                forceUpdateOnIsApply = true;

            }

        }

        /**
         * Validates every row and, when all pass, appends one interval data point per row to ds
         * with ticked ends stored as infinities; returns false after showing a message if any row
         * is invalid.
         */
        public boolean apply(DataSet ds) {

            // highlightInvalidStates also syncs single-value rows, so their upper text equals
            // their lower before it is parsed below.
            boolean ok = highlightInvalidStates();

            if (!ok) {

                String dialog = "Invalid states have been specified please "

                + "correct those\nstates highlighted in red before pressing "

                + "'Apply' again.";

                JOptionPane.showMessageDialog(this.parentComponent, dialog,

                "Invalid State Specification",

                JOptionPane.ERROR_MESSAGE);

                return false;

            }

            double previousUpper = 0.0;

            for (int i = 0; i < extendedStatesLowerBoundFields.size(); i++) {

                JTextField lower = (JTextField) extendedStatesLowerBoundFields

                .get(i);

                JTextField upper = (JTextField) extendedStatesUpperBoundFields

                .get(i);

                double lowerValue;

                // With a box ticked, the hidden field's text is ignored and the matching end is
                // stored as an infinity.
                if (i == 0 && jCheckBoxNegInf.isSelected()) {

                    lowerValue = Double.NEGATIVE_INFINITY;

                }

                else {

                    lowerValue = Double.parseDouble(lower.getText());

                }

                double upperValue;

                if (i == extendedStatesUpperBoundFields.size() - 1

                && jCheckBoxPosInf.isSelected()) {

                    upperValue = Double.POSITIVE_INFINITY;

                }

                else {

                    upperValue = Double.parseDouble(upper.getText());

                }

                // Single-value rows produce a data point whose lower and upper bounds are equal.
                IntervalDataPoint dp = new IntervalDataPoint();

                dp.setIntervalLowerBound(lowerValue);

                dp.setIntervalUpperBound(upperValue);

                ds.addDataPoint(dp);

                previousUpper = upperValue;

            }

            // Sets the node's name to its current value, leaving it unchanged.
            node.setName(node.getName());

            return true;

        }

        /**
         * Marks each invalid row red and returns false if any failed. Rows are checked in order
         * against the previous row's upper bound; red marks are only added here, never cleared.
         */
        public boolean highlightInvalidStates() {

            boolean checkOK = true;

            // Syncs single-value rows and continuous edges before reading any text.
            for (int j = 0; j < extendedStatesLowerBoundFields.size(); j++) {

                JTextField lower = (JTextField) extendedStatesLowerBoundFields

                .get(j);

                textFieldFocusLost(lower);

            }

            // The first row has no predecessor, so it is checked with a null previous bound.
            double previousUpper = 0.0;

            for (int i = 0; i < extendedStatesLowerBoundFields.size(); i++) {

                JTextField lower = (JTextField) extendedStatesLowerBoundFields

                .get(i);

                JTextField upper = (JTextField) extendedStatesUpperBoundFields

                .get(i);

                JCheckBox jcb;

                jcb = (JCheckBox) extendedStatesSingleBoundCheckbox.get(i);

                // apply the focus-lost handling in case the cursor is still

                // in the text field

                textFieldFocusLost(lower);

                try {

                    double lowerValue;

                    if (i == 0 && jCheckBoxNegInf.isSelected()) {

                        lowerValue = Double.NEGATIVE_INFINITY;

                    }

                    else {

                        lowerValue = Double.parseDouble(lower.getText());

                    }

                    double upperValue;

                    if (i == extendedStatesUpperBoundFields.size() - 1

                    && jCheckBoxPosInf.isSelected()) {

                        upperValue = Double.POSITIVE_INFINITY;

                    }

                    else {

                        upperValue = Double.parseDouble(upper.getText());

                    }

                    Double lowerD = new Double(lowerValue);

                    Double upperD = new Double(upperValue);

                    Double previousUpperD = null;

                    // A null previous bound tells the validators this is the first row.
                    if (i != 0) {

                        previousUpperD = new Double(previousUpper);

                    }

                    if (nodeTypeClass.equals(ContinuousIntervalEN.class)) {

                        if (!validForContinuousInterval(lowerD, upperD,

                        previousUpperD, jcb.isSelected())) {

                            lower.setBackground(Color.RED);

                            upper.setBackground(Color.RED);

                            checkOK = false;

                        }

                    }

                    else {

                        if (!validForIntegerInterval(lowerD, upperD,

                        previousUpperD, jcb.isSelected())) {

                            lower.setBackground(Color.RED);

                            upper.setBackground(Color.RED);

                            checkOK = false;

                        }

                    }

                    // The previous bound advances only after a row parses, so a row that failed to
                    // parse is skipped when checking the next one.
                    previousUpper = upperValue;

                } catch (NumberFormatException e) {

                    // Text that does not parse marks the row red and the check continues with the
                    // next row.
                    lower.setBackground(Color.RED);

                    upper.setBackground(Color.RED);

                    checkOK = false;

                }

            }

            return checkOK;

        }

        /**
         * Integer rows must start exactly one above the previous upper bound, and a range must
         * have upper above lower. Example: after 9, [10,14] passes and [11,14] fails; [5,5] passes
         * as a single value but fails as a range.
         */
        private boolean validForIntegerInterval(Double lower, Double upper,

        Double previousUpper, boolean range) {

            if (previousUpper != null) {

                if (lower.doubleValue() - previousUpper.doubleValue() != 1) {

                    return false;

                }

            }

            // An infinite upper bound minus a finite lower is positive, so an open top end passes.
            if ((upper - lower) <= 0 && range) {

                return false;

            }

            return true;

        }

        /**
         * Continuous rows must not be reversed, may have equal bounds only as single values, and
         * must not start below the previous upper bound; a gap passes. Example: after 10, [9,12]
         * fails and [11,12] passes.
         */
        private boolean validForContinuousInterval(Double lower, Double upper,

        Double previousUpper, boolean range) {

            if (upper < lower) {

                return false;

            }

            else if (upper.doubleValue() == lower.doubleValue() && range) {

                return false;

            }

            else if ((previousUpper != null) && lower < previousUpper) {

                return false;

            }

            return true;

        }

        /**
         * Handles lower fields only: a continuous lower bound is copied into the previous row's
         * upper bound, and a single-value row copies its lower bound into its own upper field.
         */
        private void textFieldFocusLost(Object o) {

            JTextField jtf = (JTextField) o;

            if (extendedStatesLowerBoundFields.contains(jtf)) {

                int index = extendedStatesLowerBoundFields.indexOf(jtf);

                // The first row has no previous upper bound to update.
                if (nodeTypeClass.equals(ContinuousIntervalEN.class)

                && index != 0) {

                    JTextField upper = (JTextField) extendedStatesUpperBoundFields
                            .get(index - 1);

                    upper.setText(jtf.getText());

                }

                JCheckBox jcb = (JCheckBox) extendedStatesSingleBoundCheckbox

                .get(index);

                // An unticked checkbox means a single value, so the hidden upper field must mirror
                // the lower one.
                if (!jcb.isSelected()) {

                    JTextField upper = (JTextField) extendedStatesUpperBoundFields
                            .get(index);

                    upper.setText(jtf.getText());

                }

            }

        }

        /**
         * Shows or hides the negative-infinity placeholder over the first lower field. When ticked
         * with too few finite rows it first inserts a row below; when unticked by the user it
         * removes the first row.
         */
        public void negInfActionPerformed(boolean selectionChanged) {

            final int TEXT_FIELD_WIDTH = 75;

            final int TEXT_FIELD_HEIGHT = 20;

            JTextField tmp = (JTextField) extendedStatesLowerBoundFields.get(0);

            JButton addButton = (JButton) addStateButtonList.get(0);

            JButton wizButton = (JButton) addStateWizardButtonList.get(0);

            JCheckBox singleCheck = (JCheckBox) extendedStatesSingleBoundCheckbox

            .get(0);

            // Infinity needs a range row; a single-value first row unticks the box again with a
            // message.
            if (jCheckBoxNegInf.isSelected()) {

                if (singleCheck != null && !singleCheck.isSelected()) {

                    jCheckBoxNegInf.setSelected(false);

                    JOptionPane.showMessageDialog(this,

                    "Infinity can only be applied to Range States",

                    "Infinity Not Allowed", JOptionPane.ERROR_MESSAGE);

                }

                else {

                    // The placeholder takes the first lower field's place, which is shrunk to 0 by
                    // 0 and hidden, and the first row's add and checkbox controls are disabled.
                    jTextFieldNegInf.reshape(tmp.getX(), tmp.getY(),

                    TEXT_FIELD_WIDTH, TEXT_FIELD_HEIGHT);

                    tmp.reshape(tmp.getX(), tmp.getY(), 0, 0);

                    tmp.setVisible(false);

                    addButton.setEnabled(false);

                    wizButton.setEnabled(false);

                    if (singleCheck != null) {

                        singleCheck.setEnabled(false);

                    }

                    // Ensures a finite row remains: with one row, or two with positive infinity
                    // also ticked, a row of the same width is added below.
                    if (extendedStatesLowerBoundFields.size() == 1

                    || (extendedStatesLowerBoundFields.size() == 2

                    && jCheckBoxPosInf.isSelected())

                    ) {

                        JTextField jtfUpper = (JTextField) extendedStatesUpperBoundFields
                                .get(0);

                        JTextField jtfLower = (JTextField) extendedStatesLowerBoundFields
                                .get(0);

                        double d = new Double(jtfUpper.getText()).doubleValue();

                        double dL = 0;

                        dL = (new Double(jtfLower.getText())).doubleValue();

                        double interval = d - dL;

                        // Example: a single row [0,10] gets [-10,0] inserted before it, and the
                        // placeholder then covers the new row's lower bound.
                        addStateToForm(0, dL - interval, dL);

                        reDistributeBounds();

                        resizeContents();

                        posInfActionPerformed(false);

                        // Recursion reapplies the placeholder to the new first row; with positive
                        // infinity also ticked, a second row may be added before the condition
                        // above fails.
                        negInfActionPerformed(selectionChanged);

                    }

                }

            }

            else {

                // Only a user unticking removes the infinity-covered first row; other callers pass
                // false just to hide the placeholder.
                if (selectionChanged) {

                    removeExtendedState(tmp);

                }

                // The placeholder is minimised rather than removed, so ticking again only needs to
                // reshape it.
                GUIComponent.minimiseComponent(jTextFieldNegInf);

                resizeContents();

            }

        }

        /**
         * Restores visibility and enabled states on every row, leaving the fields under ticked
         * infinity placeholders hidden, then enforces the continuous rule on neighbouring
         * checkboxes.
         */
        private void resetVisibility() {

            for (int i = 0; i < this.extendedStatesLowerBoundFields

            .size(); i++) {

                JCheckBox jcb = (JCheckBox) this.extendedStatesSingleBoundCheckbox

                .get(i);

                JTextField jtfLower = (JTextField) extendedStatesLowerBoundFields

                .get(i);

                JTextField jtfUpper = (JTextField) extendedStatesUpperBoundFields

                .get(i);

                JButton addButton = (JButton) addStateButtonList.get(i);

                JButton wizButton = (JButton) addStateWizardButtonList.get(i);

                // The first row's lower field stays hidden under the negative-infinity
                // placeholder; only its upper field is shown.
                if (i == 0 && jCheckBoxNegInf.isSelected()) {

                    jtfUpper.setVisible(true);

                }

                else if (i == extendedStatesUpperBoundFields.size() - 1

                && jCheckBoxPosInf.isSelected()) {

                    // The last row's upper field stays hidden under the positive-infinity
                    // placeholder.
                    jtfLower.setVisible(true);

                    addButton.setEnabled(true);

                    wizButton.setEnabled(true);

                }

                else {

                    // A row's upper field is shown only for ranges, keeping single-value rows one
                    // field wide.
                    jtfLower.setVisible(true);

                    if (jcb == null || jcb.isSelected()) {

                        jtfUpper.setVisible(true);

                    }

                    addButton.setEnabled(true);

                    wizButton.setEnabled(true);

                    if (jcb != null) {

                        jcb.setEnabled(true);

                    }

                }

            }

            // The outermost add controls and checkboxes are re-enabled unless an infinity box has
            // disabled them.
            JButton addButtonL = (JButton) addStateButtonList.get(0);

            JButton wizButtonL = (JButton) addStateWizardButtonList.get(0);

            JButton addButtonU = (JButton) addStateButtonList

            .get(addStateButtonList.size() - 1);

            JButton wizButtonU = (JButton) addStateWizardButtonList

            .get(addStateWizardButtonList.size() - 1);

            JCheckBox checkL = (JCheckBox) extendedStatesSingleBoundCheckbox

            .get(0);

            JCheckBox checkU = (JCheckBox) extendedStatesSingleBoundCheckbox

            .get(extendedStatesSingleBoundCheckbox.size() - 1);

            if (!jCheckBoxNegInf.isSelected()) {

                addButtonL.setEnabled(true);

                wizButtonL.setEnabled(true);

                if (checkL != null) {

                    checkL.setEnabled(true);

                }

            }

            if (!jCheckBoxPosInf.isSelected()) {

                addButtonU.setEnabled(true);

                wizButtonU.setEnabled(true);

                if (checkU != null) {

                    checkU.setEnabled(true);

                }

            }

            // In a continuous node a checkbox is disabled when either neighbour is unticked, so a
            // single-value row's neighbours cannot also be made single values.
            if (nodeTypeClass.equals(ContinuousIntervalEN.class)) {

                for (int i = 0; i < extendedStatesSingleBoundCheckbox.size()

                ; i++)

                {

                    JCheckBox prev = null;

                    JCheckBox cur = null;

                    JCheckBox next = null;

                    if (i != 0) {

                        prev = (JCheckBox) extendedStatesSingleBoundCheckbox
                                .get(i - 1);

                    }

                    if (i != extendedStatesSingleBoundCheckbox.size() - 1) {

                        next = (JCheckBox) extendedStatesSingleBoundCheckbox

                        .get(i + 1);

                    }

                    cur = (JCheckBox) extendedStatesSingleBoundCheckbox.
                    get(i);

                    if (prev != null && !prev.isSelected()) {

                        cur.setEnabled(false);

                    }

                    else if (next != null && !next.isSelected()) {

                        cur.setEnabled(false);

                    }

                }

            }

            this.repaint();

        }

        /**
         * Mirror of negInfActionPerformed for the last upper field: when ticked with too few
         * finite rows it appends a row of the same width above the last; when unticked by the user
         * it removes the last row.
         */
        private void posInfActionPerformed(boolean selectionChanged) {

            final int TEXT_FIELD_WIDTH = 75;

            final int TEXT_FIELD_HEIGHT = 20;

            JTextField tmp = (JTextField) extendedStatesUpperBoundFields

            .get(extendedStatesUpperBoundFields.size() - 1);

            JButton addButton = (JButton) addStateButtonList

            .get(addStateButtonList.size() - 1);

            JButton wizButton = (JButton) addStateWizardButtonList

            .get(addStateWizardButtonList.size() - 1);

            JCheckBox singleCheck = (JCheckBox) extendedStatesSingleBoundCheckbox

            .get(extendedStatesSingleBoundCheckbox.size() - 1);

            // A single-value last row refuses infinity, unticking the box with a message.
            if (jCheckBoxPosInf.isSelected()) {

                if (singleCheck != null && !singleCheck.isSelected()) {

                    jCheckBoxPosInf.setSelected(false);

                    JOptionPane.showMessageDialog(this,

                    "Infinity can only be applied to Range States",

                    "Infinity Not Allowed", JOptionPane.ERROR_MESSAGE);

                }

                else {

                    jTextFieldPosInf.reshape(tmp.getX(), tmp.getY(),

                    TEXT_FIELD_WIDTH, TEXT_FIELD_HEIGHT);

                    tmp.reshape(tmp.getX(), tmp.getY(), 0, 0);

                    tmp.setVisible(false);

                    addButton.setEnabled(false);

                    wizButton.setEnabled(false);

                    if (singleCheck != null) {

                        singleCheck.setEnabled(false);

                    }

                    // With one row, or two with negative infinity ticked, a row is appended so one
                    // finite row remains.
                    if (extendedStatesUpperBoundFields.size() == 1

                    || (extendedStatesUpperBoundFields.size() == 2

                    && jCheckBoxNegInf.isSelected())

                    ) {

                        JTextField jtfLower = (JTextField) extendedStatesLowerBoundFields
                                .get(extendedStatesLowerBoundFields.size() - 1);

                        JTextField jtfUpper = (JTextField) extendedStatesUpperBoundFields
                                .get(extendedStatesUpperBoundFields.size() - 1);

                        double d = new Double(jtfLower.getText()).doubleValue();

                        double dU = 0;

                        dU = (new Double(jtfUpper.getText())).doubleValue();

                        double interval = dU - d;

                        // The appended row starts at the last upper bound with the same width.
                        // Example: a last row [0,10] gets [10,20] after it.
                        addStateToForm(extendedStatesLowerBoundFields

                        .size(), dU, dU + interval);

                        reDistributeBounds();

                        resizeContents();

                        // Recursion places the placeholder on the new last row before the negative
                        // side is refreshed.
                        posInfActionPerformed(selectionChanged);

                        negInfActionPerformed(false);

                    }

                }

            }

            else {

                // Unticking by the user removes the last row, the one the placeholder covered.
                if (selectionChanged) {

                    removeExtendedState(tmp);

                }

                GUIComponent.minimiseComponent(jTextFieldPosInf);

                resizeContents();

            }

        }

        /**
         * Clears all highlighting, then reapplies both placeholders without removing any state.
         */
        public void resetAllFields() {

            for (int i = 0; i < extendedStatesLowerBoundFields.size(); i++) {

                JTextField jtfLow = (JTextField) extendedStatesLowerBoundFields

                .get(i);

                JTextField jtfUp = (JTextField) extendedStatesUpperBoundFields

                .get(i);

                jtfLow.setBackground(Color.WHITE);

                jtfUp.setBackground(Color.WHITE);

            }

            negInfActionPerformed(false);

            posInfActionPerformed(false);

        }

        /**
         * Tracks row selection in yellow: left click toggles the clicked row and right click
         * always selects it; Ctrl keeps the existing selection.
         */
        class PopupListener extends MouseAdapter {

            public void mousePressed(MouseEvent e) {

                // Without Ctrl, every other row is cleared first, so a plain left click leaves at
                // most the clicked row selected.
                if (SwingUtilities.isLeftMouseButton(e)) {

                    JTextField sel = (JTextField) e.getSource();

                    if (!e.isControlDown()) {

                        for (int i = 0; i < extendedStatesLowerBoundFields

                        .size(); i++) {

                            JTextField jtfLow = (JTextField) extendedStatesLowerBoundFields

                            .get(i);

                            JTextField jtfUp = (JTextField) extendedStatesUpperBoundFields

                            .get(i);

                            if (jtfLow != sel && jtfUp != sel) {

                                jtfLow.setBackground(Color.WHITE);

                                jtfUp.setBackground(Color.WHITE);

                            }

                        }

                    }

                    // Both fields of a row change colour together, whichever one was clicked.
                    if (extendedStatesLowerBoundFields.contains(sel)) {

                        int index = extendedStatesLowerBoundFields

                        .indexOf(sel);

                        JTextField selPartner = (JTextField) extendedStatesUpperBoundFields

                        .get(index);

                        // Colours are compared by reference with the Color.YELLOW constant, the
                        // same instance the code sets.
                        if (sel.getBackground() == Color.YELLOW) {

                            sel.setBackground(Color.WHITE);

                            selPartner.setBackground(Color.WHITE);

                        }

                        else {

                            sel.setBackground(Color.YELLOW);

                            selPartner.setBackground(Color.YELLOW);

                        }

                    }

                    else {

                        // doesn't even have to be in upper can assume it is

                        // if it isn't in the lower one than it has to be in the

                        // upper one because you can't click on anything else

                        int index = extendedStatesUpperBoundFields.indexOf(sel);

                        JTextField selPartner = (JTextField)

                        extendedStatesLowerBoundFields

                        .get(index);

                        if (sel.getBackground() == Color.YELLOW) {

                            sel.setBackground(Color.WHITE);

                            selPartner.setBackground(Color.WHITE);

                        }

                        else {

                            sel.setBackground(Color.YELLOW);

                            selPartner.setBackground(Color.YELLOW);

                        }

                    }

                }

                else if (SwingUtilities.isRightMouseButton(e)) {

                    JTextField sel = (JTextField) e.getSource();

                    // A right click on a row that belongs to a multi-row selection keeps that
                    // selection, so the popup can delete all of it.
                    if (!e.isControlDown() && !multipleSelected(sel)) {

                        for (int i = 0; i < extendedStatesLowerBoundFields

                        .size(); i++) {

                            JTextField jtfLow = (JTextField) extendedStatesLowerBoundFields

                            .get(i);

                            JTextField jtfUp = (JTextField) extendedStatesUpperBoundFields

                            .get(i);

                            if (jtfLow != sel && jtfUp != sel) {

                                jtfLow.setBackground(Color.WHITE);

                                jtfUp.setBackground(Color.WHITE);

                            }

                        }

                    }

                    // Right click always selects, so the row under the popup is included in the
                    // rows to delete.
                    if (extendedStatesLowerBoundFields.contains(sel)) {

                        int index = extendedStatesLowerBoundFields

                        .indexOf(sel);

                        JTextField selPartner = (JTextField) extendedStatesUpperBoundFields

                        .get(index);

                        sel.setBackground(Color.YELLOW);

                        selPartner.setBackground(Color.YELLOW);

                    }

                    else {

                        int index = extendedStatesUpperBoundFields.indexOf(sel);

                        JTextField selPartner = (JTextField)

                        extendedStatesLowerBoundFields

                        .get(index);

                        sel.setBackground(Color.YELLOW);

                        selPartner.setBackground(Color.YELLOW);

                    }

                }

                // Reapplies the infinity placeholders after each click.
                negInfActionPerformed(false);

                posInfActionPerformed(false);

            }

            /**
             * True when the clicked field is coloured and at least two rows are yellow.
             */
            private boolean multipleSelected(JTextField jtfClicked) {

                int counter = 0;

                // A white field is not part of any selection.
                if (jtfClicked.getBackground() == Color.WHITE) {

                    return false;

                }

                for (int i = 0; i < extendedStatesLowerBoundFields.size(); i++) {

                    JTextField jtf = (JTextField) extendedStatesLowerBoundFields

                    .get(i);

                    JTextField jtfup = (JTextField) extendedStatesUpperBoundFields

                    .get(i);

                    if ((jtf.getBackground() == Color.YELLOW)

                    || (jtfup.getBackground() == Color.YELLOW)) {

                        counter++;

                        if (counter > 1) {

                            return true;

                        }

                    }

                }

                return false;

            }

            /**
             * The popup is built and shown on release at the click point, after mousePressed has
             * already selected the row.
             */
            public void mouseReleased(MouseEvent e) {

                if (SwingUtilities.isRightMouseButton(e)) {

                    JTextField selectedField = (JTextField) e.getSource();

                    constructPopupMenu(selectedField);

                    jPopup.show(selectedField, e.getX(),

                    e.getY());

                }

            }

        } // end class PopupListener

    } // end class ExtendedStatesDisplay

}
