/*
 * Swing panel that edits one colour code of a ColorSet and shows it in a modal dialog. jbInit
 * builds and adds the widgets: a label-or-state combo box, lower and upper bound fields each with
 * an exclude/include radio pair, and a colour combo box. When an existing ColorCode is given,
 * initializeValues then copies its values into those widgets. OK parses both bounds and writes
 * every widget's value into that code, or into a new code added to the set. Cancel only disposes
 * the dialog, and getUpdatedColorCode returns the result once showModal's blocking setVisible call
 * has returned.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.util.model.color.ColorCode;
import uk.co.weltevik.minerva.util.model.color.ColorSet;
import uk.co.weltevik.minerva.util.model.color.MinervaColor;

public class ColorCreationWizard extends GUIComponent {
    private final String instructions = "Fill in the range values you would like this color code to use.";
    private final String stateLabel = "State Name: ";
    private final String summaryStatisticLabel = "Summary Statistic: ";
    /**
     * Filled from colorSet.getAvailableColors() when the colour combo box is built, and used as
     * that combo box's item list.
     */
    private Object[] availableColors = null;
    private final JLabel jLabelTitle = new JLabel("Color Code Creation Wizard");
    /**
     * A JTextArea rather than a JLabel, made read-only and transparent in initInformationLabel so
     * it reads like a label.
     */
    JTextArea informationLabel = new JTextArea(instructions);
    private final JLabel jLabelType = new JLabel();
    private final JLabel jLabelLowerBound = new JLabel("Lower Bound: ");
    private final JFormattedTextField jTextFieldLowerBound = new JFormattedTextField();
    private final JLabel jLabelUpperBound = new JLabel("Upper Bound: ");
    private final JFormattedTextField jTextFieldUpperBound = new JFormattedTextField();
    private final JLabel jLabelColorName = new JLabel("Color: ");
    private JComboBox jComboBoxColors = null;
    private JComboBox jComboBoxAvailableStates = null;
    /**
     * Column headings placed above the radio buttons: "<" heads the exclude buttons and "<=" heads
     * the include buttons.
     */
    private JLabel jLabelExcludeBound = new JLabel("<");
    private JLabel jLabelIncludeBound = new JLabel("<=");
    /**
     * Each ButtonGroup makes its exclude and include buttons mutually exclusive, so each bound has
     * exactly one of the two selected.
     */
    private ButtonGroup excludeLowerBoundSelection = new ButtonGroup();
    private JRadioButton jRadioButtonExcludeLowerBound = new JRadioButton();
    private JRadioButton jRadioButtonIncludeLowerBound = new JRadioButton();
    private ButtonGroup excludeUpperBoundSelection = new ButtonGroup();
    private JRadioButton jRadioButtonExcludeUpperBound = new JRadioButton();
    private JRadioButton jRadioButtonIncludeUpperBound = new JRadioButton();
    private final JButton jButtonOK = new JButton("Ok");
    private final JButton jButtonCancel = new JButton("Cancel");
    /**
     * Stays null until showModal creates the dialog; the OK and Cancel handlers dispose it, so
     * they rely on the panel having been shown through showModal.
     */
    JDialog parentFrame = null;
    private final ColorSet colorSet;
    /**
     * Null when creating a new code, until OK succeeds; otherwise this is the code being edited,
     * written in place.
     */
    private ColorCode colorCode = null;

    /**
     * Builds all widgets but loads no values, so both bound fields start empty and the radio
     * buttons keep their defaults.
     */
    public ColorCreationWizard(ColorSet colorSet) {
        this.colorSet = colorSet;
        jbInit();
    }

    public ColorCreationWizard(ColorSet colorSet, ColorCode colorCode) {
        // Delegating first matters: the combo boxes only exist after jbInit, and initializeValues
        // would fail on null combo boxes without them.
        this(colorSet);
        this.colorCode = colorCode;
        initializeValues();
    }

    /**
     * After the modal dialog closes this is the edited or newly added code; with the one-argument
     * constructor it stays null if OK never succeeded.
     */
    public ColorCode getUpdatedColorCode() {
        return colorCode;
    }

    private void addJLabelColorName() {
        add(jLabelColorName);
    }

    private void addJLabelLowerBound() {
        add(jLabelLowerBound);
    }

    private void addJLabelUpperBound() {
        add(jLabelUpperBound);
    }

    private void initExcludeLowerBound() {
        excludeLowerBoundSelection.add(jRadioButtonExcludeLowerBound);
        excludeLowerBoundSelection.add(jRadioButtonIncludeLowerBound);

        // Lower bound defaults to inclusive.
        excludeLowerBoundSelection.setSelected(jRadioButtonIncludeLowerBound.getModel(), true);
        add(jRadioButtonExcludeLowerBound);
        add(jRadioButtonIncludeLowerBound);
    }

    private void initExcludeUpperBound() {
        excludeUpperBoundSelection.add(jRadioButtonExcludeUpperBound);
        excludeUpperBoundSelection.add(jRadioButtonIncludeUpperBound);

        // Upper bound defaults to exclusive, so a new code starts as lower <= value < upper.
        excludeUpperBoundSelection.setSelected(jRadioButtonExcludeUpperBound.getModel(), true);
        add(jRadioButtonExcludeUpperBound);
        add(jRadioButtonIncludeUpperBound);
    }

    private void initInformationLabel() {
        informationLabel.setFont(new Font("Dialog", Font.PLAIN, 11));
        informationLabel.setEditable(false);
        informationLabel.setOpaque(false);
        add(informationLabel);
    }

    private void initJButtonCancel() {
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                jbutton_cancel_actionPerformed(e);
            }
        });

        add(jButtonCancel);
    }

    /**
     * Nothing is written to the colour code here, because only updateColorCode copies widget
     * values into it; pending edits are simply dropped.
     */
    protected void jbutton_cancel_actionPerformed(ActionEvent e) {
        destroy();
        parentFrame.dispose();
    }

    private void initJButtonOK() {
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // Runs before dispose, so the code is updated before showModal's blocking
                    // setVisible returns to the caller.
                    updateColorCode();
                } catch (NumberFormatException nfe) {
                    // Bounds that do not parse keep the dialog open so they can be corrected.
                    JOptionPane.showMessageDialog(ColorCreationWizard.this, "The lower and upper bounds must be numbers.",
                                                  "Color Code Creation Error", JOptionPane.ERROR_MESSAGE);
                    // Skipping dispose keeps the modal dialog, and so the caller, waiting for
                    // valid input.
                    return;
                }
                // Disposing the modal dialog ends the wait in showModal.
                parentFrame.dispose();
            }
        });

        add(jButtonOK);
    }

    private void initJComboBoxAvailableStates() {
        // The choices are the colour set's labels; initializeValues later selects the edited
        // code's label among them.
        jComboBoxAvailableStates = new JComboBox(colorSet.getColorLabelsAsArray());
        add(jComboBoxAvailableStates);
    }

    private void initJComboBoxColors() {
        // Kept in a field as well as passed to the combo box.
        availableColors = colorSet.getAvailableColors();
        jComboBoxColors = new JComboBox(availableColors);
        add(jComboBoxColors);
    }

    private void initJTextFieldLowerBound() {
        filterTextFieldNumerically(jTextFieldLowerBound, false, true);
        add(jTextFieldLowerBound);
    }

    private void initJTextFieldUpperBound() {
        filterTextFieldNumerically(jTextFieldUpperBound, false, true);
        add(jTextFieldUpperBound);
    }

    private void initTitle() {
        jLabelTitle.setFont(new Font("Dialog", Font.BOLD, 14));
        add(jLabelTitle);
    }

    private void initTypeLabel() {
        // A continuous node is labelled by summary statistic, any other node by state name; only
        // the label text changes, not the combo box contents.
        if (colorSet.isContinuousExtendedNode()) {
            jLabelType.setText(summaryStatisticLabel);
        } else {
            jLabelType.setText(stateLabel);
        }
        add(jLabelType);
    }

    /**
     * The text fields are parsed before a new code is added to the set, so if parsing fails with
     * NumberFormatException nothing is added and an edited code is left unchanged.
     */
    private void updateColorCode() {
        // An empty or non-numeric field makes Double.parseDouble throw NumberFormatException. The
        // OK handler then reports it and keeps the dialog open.
        double upperBound = Double.parseDouble(jTextFieldUpperBound.getText());
        // Both bounds are parsed before the new code is created, so a failure on either field adds
        // nothing to the set.
        double lowerBound = Double.parseDouble(jTextFieldLowerBound.getText());
        if (colorCode == null) {
            // The only place a code is added to the set, so Cancel or a parse failure never leaves
            // an empty code behind.
            colorCode = colorSet.addColor();
        }

        // Bounds are stored as entered; nothing here checks that lower is below upper.
        colorCode.setUpperBound(upperBound);
        colorCode.setLowerBound(lowerBound);
        colorCode.setColor((MinervaColor) jComboBoxColors.getSelectedItem());
        colorCode.setLabel((String) jComboBoxAvailableStates.getSelectedItem());
        // Each flag is taken from its exclude button, which the ButtonGroup makes the opposite of
        // the include button.
        colorCode.setExcludeLowerBound(jRadioButtonExcludeLowerBound.isSelected());
        colorCode.setExcludeUpperBound(jRadioButtonExcludeUpperBound.isSelected());

    }

    private void initializeValues() {
        // String concatenation turns the bound into text that updateColorCode parses back with
        // Double.parseDouble when OK is pressed.
        jTextFieldLowerBound.setText(colorCode.getLowerBound() + "");
        // An uneditable JComboBox ignores setSelectedItem for an item not in its list, so a label
        // missing from the set leaves the first state selected.
        jComboBoxAvailableStates.setSelectedItem(colorCode.getLabel());
        jTextFieldUpperBound.setText(colorCode.getUpperBound() + "");
        jComboBoxColors.setSelectedItem(colorCode.getMinervaColor());

        // Replaces the default selections made in jbInit with the code's own flags.
        if (colorCode.isExcludeUpperBound()) {
            excludeUpperBoundSelection.setSelected(jRadioButtonExcludeUpperBound.getModel(), true);
        } else {
            excludeUpperBoundSelection.setSelected(jRadioButtonIncludeUpperBound.getModel(), true);
        }

        if (colorCode.isExcludeLowerBound()) {
            excludeLowerBoundSelection.setSelected(jRadioButtonExcludeLowerBound.getModel(), true);
        } else {
            excludeLowerBoundSelection.setSelected(jRadioButtonIncludeLowerBound.getModel(), true);
        }

    }

    /**
     * Every widget is created and added here, so resizeContents must not run before jbInit; the
     * combo boxes it positions are null until then.
     */
    private void jbInit() {

        initTitle();
        initInformationLabel();
        initTypeLabel();
        initJComboBoxAvailableStates();

        add(jLabelExcludeBound);
        add(jLabelIncludeBound);
        addJLabelLowerBound();
        initJTextFieldLowerBound();
        initExcludeLowerBound();

        addJLabelUpperBound();
        initJTextFieldUpperBound();
        initExcludeUpperBound();

        addJLabelColorName();
        initJComboBoxColors();
        initJButtonCancel();
        initJButtonOK();

    }

    /**
     * Places each widget by absolute bounds in three columns: label, field, and the radio buttons.
     * For example, a panel width of 330 gives field widths of (330 - 20) / 3 = 103 and
     * RIGHT_COLUMN = 10 + 103 + 10 + 103 + 10 = 236.
     */
    public void resizeContents() {
        // standard amount of space
        final int OFFSET = 10;

        final int PANEL_WIDTH = getPanelWidth();
        final int PANEL_HEIGHT = getPanelHeight();

        final int TEXT_FIELD_WIDTH = (PANEL_WIDTH - (OFFSET * 2)) / 3;
        final int NUMERIC_FIELD_WIDTH = (PANEL_WIDTH - (OFFSET * 2)) / 3;
        final int TEXT_FIELD_HEIGHT = 20;

        // The "+ +OFFSET" is a unary plus, so this is just the sum of the two columns and three
        // gaps.
        final int RIGHT_COLUMN = OFFSET + TEXT_FIELD_WIDTH + +OFFSET + NUMERIC_FIELD_WIDTH + OFFSET;

        // help with keeping tack of the vertial position of the next object to place
        int yPos = OFFSET;

        // -----------------------------------------------------------------------------
        // Title Label
        // -----------------------------------------------------------------------------

        jLabelTitle.setBounds(OFFSET, yPos, PANEL_WIDTH - (OFFSET * 2), 40);

        // -----------------------------------------------------------------------------
        // Information label
        // -----------------------------------------------------------------------------
        yPos = getBottom(jLabelTitle) + OFFSET;

        // The text area is 40 high, which leaves room for the instructions to wrap onto a second
        // line.
        informationLabel.setBounds(OFFSET, yPos, PANEL_WIDTH - (OFFSET * 2), 40);

        // -----------------------------------------------------------------------------
        // Type Label
        // -----------------------------------------------------------------------------

        yPos = getBottom(informationLabel) + OFFSET;
        jLabelType.setBounds(OFFSET, yPos, TEXT_FIELD_WIDTH, TEXT_FIELD_HEIGHT);
        jComboBoxAvailableStates.setBounds(OFFSET + TEXT_FIELD_WIDTH + OFFSET, yPos, NUMERIC_FIELD_WIDTH,
                                           TEXT_FIELD_HEIGHT);

        // -----------------------------------------------------------------------------
        // < and <= labels
        // -----------------------------------------------------------------------------

        yPos = getBottom(jComboBoxAvailableStates) + OFFSET;
        // The radio buttons start at the field's right edge plus 10, which equals RIGHT_COLUMN,
        // with the include button 30 further right; offsets of 5 and 33 put each heading roughly
        // over its button.
        jLabelExcludeBound.setBounds(RIGHT_COLUMN + 5, yPos, 20, TEXT_FIELD_HEIGHT);
        jLabelIncludeBound.setBounds(RIGHT_COLUMN + 33, yPos, 20, TEXT_FIELD_HEIGHT);

        // -----------------------------------------------------------------------------
        // Lower Bound Label,
        // -----------------------------------------------------------------------------

        yPos = (getBottom(jLabelExcludeBound) + 5);

        jLabelLowerBound.setBounds(OFFSET, yPos, TEXT_FIELD_WIDTH, TEXT_FIELD_HEIGHT);
        jTextFieldLowerBound.setBounds(OFFSET + TEXT_FIELD_WIDTH + OFFSET, yPos, NUMERIC_FIELD_WIDTH,
                                       TEXT_FIELD_HEIGHT);

        // Reads the bound field's x and width, so the field's setBounds just above must run first.
        jRadioButtonExcludeLowerBound.setBounds(jTextFieldLowerBound.getX() + jTextFieldLowerBound.getWidth() + 10, yPos, 20,
                                                TEXT_FIELD_HEIGHT);

        jRadioButtonIncludeLowerBound.setBounds(jRadioButtonExcludeLowerBound.getX() + 30, yPos, 20, TEXT_FIELD_HEIGHT);

        // -----------------------------------------------------------------------------
        // Upper Bound Label,
        // -----------------------------------------------------------------------------

        yPos = OFFSET + getBottom(jLabelLowerBound);
        jLabelUpperBound.setBounds(OFFSET, yPos, TEXT_FIELD_WIDTH, TEXT_FIELD_HEIGHT);
        jTextFieldUpperBound.setBounds(OFFSET + TEXT_FIELD_WIDTH + OFFSET, yPos, NUMERIC_FIELD_WIDTH,
                                       TEXT_FIELD_HEIGHT);

        // Positioned from the upper field in the same way as the lower bound's buttons, so the two
        // pairs line up under the same headings.
        jRadioButtonExcludeUpperBound.setBounds(jTextFieldUpperBound.getX() + jTextFieldUpperBound.getWidth() + 10, yPos, 20,
                                                TEXT_FIELD_HEIGHT);

        jRadioButtonIncludeUpperBound.setBounds(jRadioButtonExcludeUpperBound.getX() + 30, yPos, 20, TEXT_FIELD_HEIGHT);

        // -----------------------------------------------------------------------------
        // Color Combo Box
        // -----------------------------------------------------------------------------

        yPos = OFFSET + getBottom(jLabelUpperBound);
        jLabelColorName.setBounds(OFFSET, yPos, TEXT_FIELD_WIDTH, TEXT_FIELD_HEIGHT);
        jComboBoxColors.setBounds(OFFSET + TEXT_FIELD_WIDTH + OFFSET, yPos, NUMERIC_FIELD_WIDTH, TEXT_FIELD_HEIGHT);

        // -----------------------------------------------------------------------------
        // Buttons
        // -----------------------------------------------------------------------------

        yPos = OFFSET + getBottom(jLabelColorName);

        // Both buttons are 100 wide and sit 10 above the bottom edge: OK ends 5 left of the centre
        // line and Cancel starts 5 right of it.
        jButtonOK.setBounds((PANEL_WIDTH / 2) - 105, PANEL_HEIGHT - 40, 100, 30);
        jButtonCancel.setBounds((PANEL_WIDTH / 2) + 5, PANEL_HEIGHT - 40, 100, 30);
    }

    /**
     * Blocks until the dialog is disposed, because the dialog is modal and made visible last. A
     * dialog from an earlier call is disposed first, so one panel never has two dialogs.
     */
    public void showModal(JFrame sourceFrame) {
        if (parentFrame != null) {
            parentFrame.dispose();
        }

        JDialog frame = new JDialog(sourceFrame);
        frame.getContentPane().add(this);
        this.parentFrame = frame;

        parentFrame.setModal(true);
        parentFrame.setSize(350, 400);

        Dimension frameSize = parentFrame.getSize();

        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the 350 x 400 dialog, e.g. a 1920 x 1080 screen gives (1920 - 350) / 2 = 785 and
        // (1080 - 400) / 2 = 340.
        parentFrame.setLocation((dimension.width - frameSize.width) / 2, (dimension.height - frameSize.height) / 2);
        parentFrame.setTitle("Color Code Creation Wizard");
        parentFrame.setVisible(true);
    }

    public static void main(String args[]) {
        try {
            // Demonstration run: builds an empty network with one ranked node, adds a colour code
            // to the node's set and opens the wizard to edit it.
            ExtendedBN eBN = ExtendedBN.createEmptyExtendedBN(new uk.co.weltevik.minerva.model.Model());
            ExtendedNode node = eBN.addRankedNode("A", "A");

            ColorSet colorset = node.getColorSet();

            ColorCode colorCode = colorset.addColor();

            ColorCreationWizard ccw = new ColorCreationWizard(colorset, colorCode);
            ccw.showModal(new JFrame());
            // Reached once the modal dialog is closed, and ends the JVM even though the JFrame was
            // never disposed.
            System.exit(0);
        } catch (CoreBNNodeNotFoundException ex) {
            // Failures while building the demonstration network are logged at SEVERE and no dialog
            // is shown.
            Logger.getLogger(ColorCreationWizard.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ExtendedBNException ex) {
            Logger.getLogger(ColorCreationWizard.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
