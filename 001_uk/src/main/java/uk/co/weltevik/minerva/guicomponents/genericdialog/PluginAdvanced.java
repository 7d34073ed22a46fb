/*
 * Builds the Advanced page of the generic settings dialog and ties each of its widgets to one
 * application property in MinervaProperties, covering exit prompting, what new models show, the
 * opening action and default model, window restore, debug mode and update checks. The constructor
 * lays the widgets out in jbInit, fills them from the stored properties in configureForObject, and
 * only then calls the inherited saveConfig. When Apply is pressed, applyButtonPressed copies every
 * widget back into its property and writes the property store. The "..." button opens a file
 * chooser and accepts only a file whose extension FileHandler lists as a model type to open.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import uk.co.weltevik.minerva.guicomponents.util.ValsaFenFileChooser;
import uk.co.weltevik.minerva.guicomponents.util.OpeningActionDialog;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.PathsHelper;
import uk.co.weltevik.minerva.util.helpers.UpdateHelper;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;

/**
 * Layout helpers and constants such as setUpLabel, BUFFER, TOGGLE_BUTTON_SIZE and DOTTEDBUFFER
 * come from GenericDialogPluginGC.
 */
public class PluginAdvanced extends GenericDialogPluginGC {

    /**
     * Set to null by destroy().
     */
    MinervaProperties mp = null;
    private boolean applyNotified = false;

    /**
     * These strings are the actual values saved for showEntireModelOnLoad, so changing their text
     * changes what is written to and matched against the property file.
     */
    public static final String ON_LOAD_SHOW_ENTIRE_MODEL = "Show Model";
    public static final String ON_LOAD_SHOW_FIRST_RISK_OBJECT
            = "Show first Bayesian Network";
    /**
     * Used only as the read default in configureForObject and never added to onLoadActions, so
     * selecting it in the non-editable combo leaves the current selection unchanged.
     */
    public static final String ON_LOAD_TOOL_DEFAULT
            = "Auto-detect best view";

    /**
     * Each entry is shown as it stands and saved as it stands under the openingAction property;
     * the array order is the order of the combo.
     */
    String[] openingActions
            = {
                OpeningActionDialog.OPENING_NO_ACTION,
                OpeningActionDialog.OPENING_EXAMPLE,
                OpeningActionDialog.OPENING_FILE,
                OpeningActionDialog.OPENING_NEW,
                OpeningActionDialog.OPENING_DEFAULT,
                OpeningActionDialog.OPENING_LAST
            };

    JLabel jLabelPromptOnExit
            = new JLabel("Prompt on Exit " + DOTTEDBUFFER);
    JCheckBox jCheckBoxPromptOnExit
            = new JCheckBox();

    JLabel jLabelOnLoadAction
            = new JLabel("Graph view for New Models " + DOTTEDBUFFER);
    /**
     * The first entry matches the default selection that jbInit sets.
     */
    String[] onLoadActions
            = {
                ON_LOAD_SHOW_FIRST_RISK_OBJECT,
                ON_LOAD_SHOW_ENTIRE_MODEL
            };
    JComboBox jComboBoxOnLoadAction
            = new JComboBox(onLoadActions);

    JLabel jLabelShowRiskExplorerOnLoad
            = new JLabel("Show Explorer for New Models " + DOTTEDBUFFER);
    JCheckBox jCheckBoxShowRiskExplorerOnLoad
            = new JCheckBox();

    JLabel jLabelShowRiskGraphPanelOnLoad
            = new JLabel("Show Chart Panel for New Models " + DOTTEDBUFFER);
    JCheckBox jCheckBoxShowRiskGraphPanelOnLoad
            = new JCheckBox();

    JLabel jLabelDisplayOpeningActionDialog
            = new JLabel("Show Opening Action Dialog " + DOTTEDBUFFER);
    JCheckBox jCheckBoxDisplayOpeningActionDialog
            = new JCheckBox();

    JLabel jLabelOpeningAction
            = new JLabel("Opening Action " + DOTTEDBUFFER);
    JComboBox jComboBoxOpeningAction
            = new JComboBox(openingActions);

    JLabel jLabelDefaultModel
            = new JLabel("Default Model " + DOTTEDBUFFER);
    JTextField jTextFieldDefaultModel
            = new JTextField(100);
    JButton jButtonDefaultModel
            = new JButton("...");

    JLabel jLabelRestoreWindow
            = new JLabel("Save and restore window" + DOTTEDBUFFER);
    JCheckBox jCheckRestoreWindow
            = new JCheckBox();

    JLabel jLabelDebug
            = new JLabel("Enable Debug mode" + DOTTEDBUFFER);
    JCheckBox jCheckDebugEnabled
            = new JCheckBox();

    JLabel jLabelUpdateCheck
            = new JLabel("Enable automatic update checks on startup" + DOTTEDBUFFER);
    JCheckBox jCheckUpdateEnabled
            = new JCheckBox();

    /**
     * Order matters: the widgets must exist and be placed before configureForObject sets their
     * values, and saveConfig runs only once they hold the stored values.
     */
    public PluginAdvanced() {

        // Both icons load the same image, resolved relative to PluginGraph's package rather than
        // this class.
        icon = new ImageIcon(PluginGraph.class.getResource("images/informationIcon.gif"));
        rollOverIcon = new ImageIcon(PluginGraph.class.getResource("images/informationIcon.gif"));

        this.setTitle("Advanced");

        jbInit();

        configureForObject();

        saveConfig();

    }

    /**
     * Pins the browse button 30 pixels in from the panel's right edge and stretches the text field
     * up to it. For example, with a panel width of 500 and the field at x 200, the field gets
     * width 500 - (200 + 30) = 270 and ends at 470, which is exactly where the 20-wide button
     * starts. The method runs again if postResizeProcessing asks for another pass.
     */
    public void resizeContents() {

        if (preResizeCodeProcessing()) {
            jButtonDefaultModel.reshape(this.getPanelWidth() - 30,
                    jButtonDefaultModel.getY(),
                    20,
                    jButtonDefaultModel.getHeight());
            jTextFieldDefaultModel.reshape(
                    jTextFieldDefaultModel.getX(),
                    jButtonDefaultModel.getY(),
                    this.getPanelWidth() - (jTextFieldDefaultModel.getX() + 30),
                    jTextFieldDefaultModel.getHeight());
            if (postResizeProcessing()) {
                this.resizeContents();
            }
        }

    }

    /**
     * Returns the inherited change check unchanged, but when it reports a change on a page the
     * user has visited, it first warns that the new properties may only take effect after a
     * restart.
     */
    @Override
    protected boolean isDifferent() {

        boolean toreturn = super.isDifferent();

        if (toreturn && isVisited()) {
            JOptionPane.showMessageDialog(this,
                    "The changes you made to the Application Properties may not\nbe applied until next time you run the application.",
                    "Changes made",
                    JOptionPane.INFORMATION_MESSAGE);

        }

        return toreturn;

    }

    /**
     * Booleans are saved as "true" or "false", and the combos save their display strings. Returns
     * true only when storeProperties succeeds; on an IOException it prints the stack trace to
     * Logger.err() and returns false.
     */
    protected boolean applyButtonPressed() {

        Boolean b = new Boolean(jCheckBoxPromptOnExit.isSelected());
        String emosb = (String) jComboBoxOnLoadAction.getSelectedItem();
        Boolean reosb = new Boolean(jCheckBoxShowRiskExplorerOnLoad.isSelected());
        Boolean rgposb = new Boolean(jCheckBoxShowRiskGraphPanelOnLoad.isSelected());
        Boolean doad = new Boolean(jCheckBoxDisplayOpeningActionDialog.isSelected());
        String oa = (String) jComboBoxOpeningAction.getSelectedItem();
        String s = jTextFieldDefaultModel.getText();
        Boolean r = new Boolean(jCheckRestoreWindow.isSelected());
        Boolean debugEnabled = jCheckDebugEnabled.isSelected();

        MinervaProperties.setProperty("uk.co.weltevik.minerva.showEntireModelOnLoad", emosb);
        MinervaProperties.setProperty("uk.co.weltevik.minerva.showRiskExplorerOnLoad", reosb.toString());
        MinervaProperties.setProperty("uk.co.weltevik.minerva.showRiskGraphPanelOnLoad", rgposb.toString());
        MinervaProperties.setProperty("uk.co.weltevik.minerva.promptOnExit", b.toString());
        MinervaProperties.setProperty("uk.co.weltevik.minerva.defaultModel", s);
        MinervaProperties.setProperty("uk.co.weltevik.minerva.displayOpeningActionDialog", doad.toString());
        MinervaProperties.setProperty("uk.co.weltevik.minerva.openingAction", oa);
        MinervaProperties.setProperty("uk.co.weltevik.minerva.debug", debugEnabled.toString());
        MinervaProperties.setProperty("com.valsafen.desktop.window.r", r.toString());
        // The checkbox means enabled, but the property means disabled, so the value is inverted: a
        // ticked box stores "false".
        MinervaProperties.setProperty("com.valsafen.desktop.disableAutoUpdateCheck", !jCheckUpdateEnabled.isSelected()+"");

        try {
            MinervaProperties.storeProperties();
            return true;
        } catch (IOException ioe) {
            ioe.printStackTrace(Logger.err());
            return false;
        }

    }

    /**
     * Missing explorer, chart panel and opening-dialog properties default to ticked. promptOnExit
     * has no default, and new Boolean(null) is false, so a missing value leaves that box unticked.
     */
    public void configureForObject() {

        String semos = MinervaProperties.getProperty("uk.co.weltevik.minerva.showEntireModelOnLoad", ON_LOAD_TOOL_DEFAULT);
        Boolean sreos = new Boolean(MinervaProperties.getProperty("uk.co.weltevik.minerva.showRiskExplorerOnLoad","true"));
        Boolean srgpos = new Boolean(MinervaProperties.getProperty("uk.co.weltevik.minerva.showRiskGraphPanelOnLoad","true"));
        Boolean poe = new Boolean(MinervaProperties.getProperty("uk.co.weltevik.minerva.promptOnExit"));
        String dm = MinervaProperties.getProperty("uk.co.weltevik.minerva.defaultModel");
        Boolean doad = new Boolean(MinervaProperties.getProperty("uk.co.weltevik.minerva.displayOpeningActionDialog","true"));
        String oa = MinervaProperties.getProperty("uk.co.weltevik.minerva.openingAction", OpeningActionDialog.OPENING_NO_ACTION);
        boolean r = Boolean.valueOf(MinervaProperties.getProperty("com.valsafen.desktop.window.r", "false"));
        boolean debugEnabled = Boolean.valueOf(MinervaProperties.getProperty("uk.co.weltevik.minerva.debug", "false"));

        // Map boolean property values to the matching view names
        if (semos.equalsIgnoreCase("true")) {
            semos = ON_LOAD_SHOW_ENTIRE_MODEL;
        } else if (semos.equalsIgnoreCase("false")) {
            semos = ON_LOAD_SHOW_FIRST_RISK_OBJECT;
        }

        // A stored "true" has already become "Show Model" here. A value outside onLoadActions,
        // such as the "Auto-detect best view" default, is not in the non-editable combo, so the
        // combo keeps the selection jbInit gave it.
        jComboBoxOnLoadAction.setSelectedItem(semos);
        jCheckBoxShowRiskExplorerOnLoad.setSelected(sreos);
        jCheckBoxShowRiskGraphPanelOnLoad.setSelected(srgpos);
        jCheckBoxPromptOnExit.setSelected(poe);
        jTextFieldDefaultModel.setText(dm);
        jCheckBoxDisplayOpeningActionDialog.setSelected(doad);
        jComboBoxOpeningAction.setSelectedItem(oa);

        jCheckRestoreWindow.setSelected(r);
        jCheckDebugEnabled.setSelected(debugEnabled);
        // This box reads through UpdateHelper rather than the disableAutoUpdateCheck property that
        // applyButtonPressed writes.
        jCheckUpdateEnabled.setSelected(UpdateHelper.isAutoUpdateCheckEnabled());

    }

    /**
     * Starts in the directory PathsHelper returns for the model-directory key. If the chooser
     * returns null, the method exits without touching the text field. If the file has the wrong
     * extension, it shows an error and leaves the field unchanged, so the user must browse again.
     */
    public void browseButtonPressed(ActionEvent e) {

        String directory = PathsHelper.getNamedDirectoryOrHome("uk.co.weltevik.miverva.modelDir");

        ValsaFenFileChooser chooser = new ValsaFenFileChooser(ValsaFenFileChooser.Action.Open, directory);
        chooser.setFileFiltersOpenModel();
        File fileSelected = chooser.getFile();

        if (fileSelected == null) {
            return;
        }

        String file2open = fileSelected.getAbsolutePath();
        if (FileHandler.doesFileHaveValidExtension(file2open, FileHandler.getModelExtensionsToOpen())) {
            jTextFieldDefaultModel.setText(file2open);
        } else {
            JOptionPane.showMessageDialog(this, "The selected file is not a valid default model type. Please select again.", "Invalid Default File Type", JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Lays out ten rows from top to bottom. Each row sits at nexttop, which starts at 30 and grows
     * by TOGGLE_BUTTON_SIZE + BUFFER per row, so row n is at 30 + n * (TOGGLE_BUTTON_SIZE +
     * BUFFER) and the default model row is row 6. Checkboxes are placed just right of their
     * label's right edge.
     */
    public void jbInit() {

        // The inherited setup runs before any rows are added to this panel.
        super.jbInit();

        int nexttop = 30;

        this.setUpLabel(this, this.jLabelPromptOnExit, nexttop);
        this.setUpCheckBox(this, this.jCheckBoxPromptOnExit);

        this.jCheckBoxPromptOnExit.reshape(this.getRight(this.jLabelPromptOnExit) + BUFFER,
                nexttop,
                TOGGLE_BUTTON_SIZE,
                TOGGLE_BUTTON_SIZE);
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

        this.jLabelOnLoadAction.setToolTipText("What should be displayed when a model is created");
        this.setUpLabel(this, this.jLabelOnLoadAction, nexttop);
        this.setUpComboBox(this, this.jComboBoxOnLoadAction, nexttop);
        // This initial choice is kept only when configureForObject's value is not one of the two
        // listed items.
        this.jComboBoxOnLoadAction.setSelectedItem(this.ON_LOAD_SHOW_FIRST_RISK_OBJECT);
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

        this.jLabelShowRiskExplorerOnLoad.setToolTipText("Whether the Explorer will be shown when creating a new model");
        this.setUpLabel(this, this.jLabelShowRiskExplorerOnLoad, nexttop);
        this.setUpCheckBox(this, this.jCheckBoxShowRiskExplorerOnLoad);
        this.jCheckBoxShowRiskExplorerOnLoad.reshape(this.getRight(this.jLabelShowRiskExplorerOnLoad) + BUFFER,
                nexttop,
                TOGGLE_BUTTON_SIZE,
                TOGGLE_BUTTON_SIZE);
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

        this.jLabelShowRiskGraphPanelOnLoad.setToolTipText("Whether the Chart Panel will be shown when creating a new model");
        this.setUpLabel(this, this.jLabelShowRiskGraphPanelOnLoad, nexttop);
        this.setUpCheckBox(this, this.jCheckBoxShowRiskGraphPanelOnLoad);
        this.jCheckBoxShowRiskGraphPanelOnLoad.reshape(this.getRight(this.jLabelShowRiskGraphPanelOnLoad) + BUFFER,
                nexttop,
                TOGGLE_BUTTON_SIZE,
                TOGGLE_BUTTON_SIZE);
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

        this.setUpLabel(this, this.jLabelDisplayOpeningActionDialog, nexttop);
        this.setUpCheckBox(this, this.jCheckBoxDisplayOpeningActionDialog);
        this.jCheckBoxDisplayOpeningActionDialog.reshape(this.getRight(this.jLabelDisplayOpeningActionDialog) + BUFFER,
                nexttop,
                TOGGLE_BUTTON_SIZE,
                TOGGLE_BUTTON_SIZE);
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

        this.setUpLabel(this, this.jLabelOpeningAction, nexttop);
        this.setUpComboBox(this, this.jComboBoxOpeningAction, nexttop);
        this.jComboBoxOpeningAction.setToolTipText("The action which should be performed each time the tool is run.");
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
        // The selection is set after nexttop has advanced, but the combo was already placed at the
        // row's y by setUpComboBox, so the order of these lines has no effect.
        this.jComboBoxOpeningAction.setSelectedItem(OpeningActionDialog.OPENING_NO_ACTION);

        this.setUpLabel(this, this.jLabelDefaultModel, nexttop);
        this.setUpTextFeild(this, this.jTextFieldDefaultModel, nexttop);
        this.add(this.jButtonDefaultModel);
        this.jButtonDefaultModel.setHorizontalAlignment(SwingConstants.CENTER);
        // The initial x places the button just right of the text field at width 100;
        // resizeContents later narrows it to 20 and moves it to the right edge.
        this.jButtonDefaultModel.reshape(LABEL_WIDTH + BUFFER + LEFT_MARGIN + this.jTextFieldDefaultModel.getWidth() + BUFFER,
                nexttop,
                100,
                TOGGLE_BUTTON_SIZE);
        // Pressing the button passes the event straight to browseButtonPressed.
        this.jButtonDefaultModel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    browseButtonPressed(e);
                }
            });
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

        this.setUpLabel(this, this.jLabelRestoreWindow, nexttop);
        this.setUpCheckBox(this, this.jCheckRestoreWindow);
        this.jCheckRestoreWindow.reshape(this.getRight(this.jLabelRestoreWindow) + BUFFER,
                nexttop,
                TOGGLE_BUTTON_SIZE,
                TOGGLE_BUTTON_SIZE);
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

        this.setUpLabel(this, this.jLabelDebug, nexttop);
        this.setUpCheckBox(this, this.jCheckDebugEnabled);
        this.jCheckDebugEnabled.reshape(this.getRight(this.jLabelDebug) + BUFFER,
                nexttop,
                TOGGLE_BUTTON_SIZE,
                TOGGLE_BUTTON_SIZE);
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

        this.setUpLabel(this, this.jLabelUpdateCheck, nexttop);
        this.setUpCheckBox(this, this.jCheckUpdateEnabled);
        this.jCheckUpdateEnabled.reshape(this.getRight(this.jLabelUpdateCheck) + BUFFER,
                nexttop,
                TOGGLE_BUTTON_SIZE,
                TOGGLE_BUTTON_SIZE);
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

    }

    /**
     * Drops the held MinervaProperties reference; the widgets are left as they are.
     */
    public void destroy() {
        mp = null;
    }

}
