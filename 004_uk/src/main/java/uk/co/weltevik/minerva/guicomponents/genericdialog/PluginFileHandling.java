/*
 * Builds the File Handling page of a generic settings dialog, where the user edits start-up and
 * new-model preferences held in MinervaProperties. The constructor runs jbInit to place each label
 * and control at a fixed pixel position, then configureForObject to fill the controls from the
 * stored properties, then saveConfig. applyButtonPressed goes the other way: it copies every
 * control's value back into the properties under the same keys and writes them out. The "..."
 * button calls browseButtonPressed to pick the default model file, and resizeContents keeps that
 * field and button fitted to the panel width.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import uk.co.weltevik.minerva.guicomponents.util.MinervaFileFilter;
import uk.co.weltevik.minerva.guicomponents.util.OpeningActionDialog;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;

public class PluginFileHandling extends GenericDialogPluginGC {

	MinervaProperties mp = null;
	public static final String ON_LOAD_SHOW_ENTIRE_MODEL = "Show entire Model";
	public static final String ON_LOAD_SHOW_FIRST_RISK_OBJECT = "Show first Risk Object";
	public static final String ON_LOAD_TOOL_DEFAULT = "Auto-detect best view";
	/**
	 * Combo order follows this array; the stored openingAction string is matched against these
	 * entries when the page is loaded.
	 */
	String[] openingActions = { OpeningActionDialog.OPENING_NO_ACTION,
			OpeningActionDialog.OPENING_EXAMPLE,
			OpeningActionDialog.OPENING_FILE, OpeningActionDialog.OPENING_NEW,
			OpeningActionDialog.OPENING_DEFAULT,
			OpeningActionDialog.OPENING_LAST };


	//File handling
	JLabel jLabelPromptOnExit = new JLabel("Prompt on Exit " + DOTTEDBUFFER);
	JCheckBox jCheckBoxPromptOnExit = new JCheckBox();

	JLabel jLabelOnLoadAction = new JLabel("Risk Map view for New Models " + DOTTEDBUFFER);
	/**
	 * ON_LOAD_TOOL_DEFAULT is not offered here, so selecting it on a non-editable JComboBox leaves
	 * the current selection unchanged.
	 */
	String[] onLoadActions = { PluginFileHandling.ON_LOAD_SHOW_FIRST_RISK_OBJECT, PluginFileHandling.ON_LOAD_SHOW_ENTIRE_MODEL };

	JComboBox jComboBoxOnLoadAction = new JComboBox(onLoadActions);

	JLabel jLabelShowRiskExplorerOnLoad = new JLabel(
			"Show Risk Explorer for New Models " + DOTTEDBUFFER);
	JCheckBox jCheckBoxShowRiskExplorerOnLoad = new JCheckBox();

	JLabel jLabelShowRiskGraphPanelOnLoad = new JLabel(
			"Show Risk Graph Panel for New Models " + DOTTEDBUFFER);
	JCheckBox jCheckBoxShowRiskGraphPanelOnLoad = new JCheckBox();

	JLabel jLabelDisplayOpeningActionDialog = new JLabel(
			"Show Opening Action Dialog " + DOTTEDBUFFER);
	JCheckBox jCheckBoxDisplayOpeningActionDialog = new JCheckBox();

	JLabel jLabelOpeningAction = new JLabel("Opening Action " + DOTTEDBUFFER);
	JComboBox jComboBoxOpeningAction = new JComboBox(openingActions);

	JLabel jLabelDefaultModel = new JLabel("Default Model " + DOTTEDBUFFER);
	JTextField jTextFieldDefaultModel = new JTextField(100);

	JButton jButtonDefaultModel = new JButton("...");

	/**
	 * Order matters: jbInit sets fallback selections that configureForObject then overrides from
	 * the stored values, and saveConfig is called only after the controls hold those loaded
	 * values.
	 */
	public PluginFileHandling() {
		// Both icons use the same image and are found relative to PluginGraph's package, not this
		// class.
		icon = new ImageIcon(
				PluginGraph.class.getResource("images/fileHandling.gif"));
		rollOverIcon = new ImageIcon(
				PluginGraph.class.getResource("images/fileHandling.gif"));
		setTitle("File Handling");
		jbInit();
		configureForObject();
		saveConfig();
	}

	// Stretches the default model field and its button to the panel width
	public void resizeContents() {
		// The button is kept 20 px wide with its left edge 30 px in from the panel's right side,
		// and the field ends where the button begins. For example, with panel width 500 and field
		// x 200, the button sits at x 470 and the field width is 500 - (200 + 30) = 270, so the
		// field also ends at 470.
		if (preResizeCodeProcessing()) {
			jButtonDefaultModel.reshape(getPanelWidth() - 30,
					jButtonDefaultModel.getY(), 20,
					jButtonDefaultModel.getHeight());
			jTextFieldDefaultModel.reshape(jTextFieldDefaultModel.getX(),
					jButtonDefaultModel.getY(), getPanelWidth()
							- (jTextFieldDefaultModel.getX() + 30),
					jTextFieldDefaultModel.getHeight());

			// ...then process the remaining actions.
			if (postResizeProcessing()) {
				// Runs the resize again whenever postResizeProcessing returns true.
				resizeContents();
			}
		}
	}

	/**
	 * The notice appears only when the superclass reports a change and this page has been visited,
	 * so unvisited pages stay silent.
	 */
	protected boolean isDifferent() {
		boolean different = super.isDifferent();

		if (different && isVisited()) {
			JOptionPane
					.showMessageDialog(
							this,
							"The changes you made to the Application Properties may not\nbe applied until next time you run the application.",
							"Changes made", JOptionPane.INFORMATION_MESSAGE);
		}
		return different;
	}

	protected boolean applyButtonPressed() {

		Boolean promptOnExit = new Boolean(jCheckBoxPromptOnExit.isSelected());
		String showEntireModelOnLoad = (String) jComboBoxOnLoadAction
				.getSelectedItem();
		Boolean showRiskExplorerOnLoad = new Boolean(
				jCheckBoxShowRiskExplorerOnLoad.isSelected());
		Boolean showRiskGraphPanelOnLoad = new Boolean(
				jCheckBoxShowRiskGraphPanelOnLoad.isSelected());
		Boolean displayOpeningActionDialog = new Boolean(
				jCheckBoxDisplayOpeningActionDialog.isSelected());
		String openingAction = (String) jComboBoxOpeningAction
				.getSelectedItem();
		String defaultModel = jTextFieldDefaultModel.getText();

		// Keys written here must match the keys read in configureForObject, or saved values will
		// not show up on the next load.
		MinervaProperties
				.setProperty("uk.co.weltevik.minerva.showEntireModelOnLoad",
						showEntireModelOnLoad);
		MinervaProperties.setProperty(
				"uk.co.weltevik.minerva.showRiskExplorerOnLoad", showRiskExplorerOnLoad.toString());
		MinervaProperties.setProperty(
				"uk.co.weltevik.minerva.showRiskGraphPanelOnLoad",
				showRiskGraphPanelOnLoad.toString());
		MinervaProperties.setProperty("uk.co.weltevik.minerva.promptOnExit",
				promptOnExit.toString());
		MinervaProperties.setProperty("uk.co.weltevik.minerva.defaultModel",
				defaultModel);
		MinervaProperties.setProperty(
				"uk.co.weltevik.minerva.displayOpeningActionDialog",
				displayOpeningActionDialog.toString());
		MinervaProperties.setProperty("uk.co.weltevik.minerva.openingAction",
				openingAction);
		try {
			// The in-memory properties are already updated before this call, so a failed write
			// still leaves them changed for the current run; false tells the caller the save
			// failed.
			MinervaProperties.storeProperties();
			return true;
		} catch (IOException exception) {
			exception.printStackTrace();
			return false;
		}
	}

	public void configureForObject() {
		// Missing keys fall back to defaults: both panels and the opening dialog default to
		// "true", and the opening action defaults to no action.
		String showEntireModelOnLoad = MinervaProperties.getProperty(
				"uk.co.weltevik.minerva.showEntireModelOnLoad",
				PluginFileHandling.ON_LOAD_TOOL_DEFAULT);
		Boolean showRiskExplorerOnLoad = new Boolean(MinervaProperties
				.getProperty("uk.co.weltevik.minerva.showRiskExplorerOnLoad",
						"true"));
		Boolean showRiskGraphPanelOnLoad = new Boolean(MinervaProperties
				.getProperty("uk.co.weltevik.minerva.showRiskGraphPanelOnLoad",
						"true"));
		// No default is given, so a missing key produces new Boolean(null), which is false,
		// leaving prompt-on-exit unticked.
		Boolean promptOnExit = new Boolean(MinervaProperties
				.getProperty("uk.co.weltevik.minerva.promptOnExit"));
		// A missing key may leave this null; JTextField.setText(null) simply clears the field.
		String defaultModel = MinervaProperties
				.getProperty("uk.co.weltevik.minerva.defaultModel");
		Boolean displayOpeningActionDialog = new Boolean(MinervaProperties
				.getProperty(
						"uk.co.weltevik.minerva.displayOpeningActionDialog",
						"true"));
		String openingAction = MinervaProperties.getProperty(
				"uk.co.weltevik.minerva.openingAction",
				OpeningActionDialog.OPENING_NO_ACTION);

		// This setting may still be stored as a boolean; map it to the
		// matching String option
		if (showEntireModelOnLoad.equalsIgnoreCase("true")) {
			// For example, a stored "TRUE" becomes "Show entire Model" and "false" becomes "Show
			// first Risk Object"; any other string is passed through unchanged.
			showEntireModelOnLoad = PluginFileHandling.ON_LOAD_SHOW_ENTIRE_MODEL;
		} else if (showEntireModelOnLoad.equalsIgnoreCase("false")) {
			showEntireModelOnLoad = PluginFileHandling.ON_LOAD_SHOW_FIRST_RISK_OBJECT;
		}

		// If the stored text matches no combo entry (such as the "Auto-detect best view" default),
		// the selection set in jbInit remains.
		jComboBoxOnLoadAction.setSelectedItem(showEntireModelOnLoad);
		jCheckBoxShowRiskExplorerOnLoad
				.setSelected(showRiskExplorerOnLoad.booleanValue());
		jCheckBoxShowRiskGraphPanelOnLoad
				.setSelected(showRiskGraphPanelOnLoad.booleanValue());
		jCheckBoxPromptOnExit.setSelected(promptOnExit.booleanValue());
		jTextFieldDefaultModel.setText(defaultModel);
		jCheckBoxDisplayOpeningActionDialog
				.setSelected(displayOpeningActionDialog.booleanValue());
		jComboBoxOpeningAction.setSelectedItem(openingAction);
	}

	/**
	 * This method is triggered when the '...' button is pressed and selects the
	 * default model file
	 */

	public void browseButtonPressed(ActionEvent e) {

		// Select a file
		MinervaFileFilter filter = new MinervaFileFilter(FileHandler
				.getModelExtensionsToOpen(), "All Model Files", System
				.getProperty("user.dir"));
		// The chooser opens in the working directory and is limited to the model extensions
		// FileHandler accepts for opening.
		String fileToOpen = filter.getFileToOpen(this);
		// Check it's a valid extension
		if (FileHandler.doesFileHaveValidExtension(fileToOpen, FileHandler
				.getModelExtensionsToOpen())) {
			jTextFieldDefaultModel.setText(fileToOpen);
		}
		// If not, warn the user and don't add it
		else {
			JOptionPane
					.showMessageDialog(
							this,
							"The selected file is not a valid default model type. Please select again.",
							"Invalid Default File Type",
							JOptionPane.ERROR_MESSAGE);
		}
	}

	public void jbInit() {
		super.jbInit();
		// Rows are stacked top-down starting at y = 30; each row moves nextTop down by
		// TOGGLE_BUTTON_SIZE + BUFFER.
		int nextTop = 30;
		// File Handling setting
		// Prompt on Exit
		GenericDialogPluginGC.setUpLabel(this, jLabelPromptOnExit, nextTop);
		GenericDialogPluginGC.setUpCheckBox(this, jCheckBoxPromptOnExit);
		// Each checkbox sits BUFFER pixels to the right of its label's right edge, on the same
		// row.
		jCheckBoxPromptOnExit.reshape(getRight(jLabelPromptOnExit) + BUFFER,
				nextTop, TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
		nextTop += TOGGLE_BUTTON_SIZE + BUFFER;

		// Load an entire model on load
		jLabelOnLoadAction
				.setToolTipText("What should be displayed when a model is created");
		GenericDialogPluginGC.setUpLabel(this, jLabelOnLoadAction, nextTop);
		GenericDialogPluginGC.setUpComboBox(this, jComboBoxOnLoadAction, nextTop);
		// This selection is only a fallback; configureForObject replaces it when the stored value
		// matches an entry.
		jComboBoxOnLoadAction
				.setSelectedItem(PluginFileHandling.ON_LOAD_SHOW_FIRST_RISK_OBJECT);
		nextTop += TOGGLE_BUTTON_SIZE + BUFFER;

		// Show Risk Explorer on load
		jLabelShowRiskExplorerOnLoad
				.setToolTipText("Whether the Risk Explorer will be shown when creating a new model");
		GenericDialogPluginGC.setUpLabel(this, jLabelShowRiskExplorerOnLoad, nextTop);
		GenericDialogPluginGC.setUpCheckBox(this, jCheckBoxShowRiskExplorerOnLoad);
		jCheckBoxShowRiskExplorerOnLoad.reshape(
				getRight(jLabelShowRiskExplorerOnLoad) + BUFFER, nextTop,
				TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
		nextTop += TOGGLE_BUTTON_SIZE + BUFFER;

		// Show Risk Graph panel on load
		jLabelShowRiskGraphPanelOnLoad
				.setToolTipText("Whether the Risk Graph Panel will be shown when creating a new model");
		GenericDialogPluginGC.setUpLabel(this, jLabelShowRiskGraphPanelOnLoad, nextTop);
		GenericDialogPluginGC.setUpCheckBox(this, jCheckBoxShowRiskGraphPanelOnLoad);
		jCheckBoxShowRiskGraphPanelOnLoad.reshape(
				getRight(jLabelShowRiskGraphPanelOnLoad) + BUFFER, nextTop,
				TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
		nextTop += TOGGLE_BUTTON_SIZE + BUFFER;

		// Display the opening action dialog
		GenericDialogPluginGC.setUpLabel(this, jLabelDisplayOpeningActionDialog, nextTop);
		GenericDialogPluginGC.setUpCheckBox(this, jCheckBoxDisplayOpeningActionDialog);
		jCheckBoxDisplayOpeningActionDialog.reshape(
				getRight(jLabelDisplayOpeningActionDialog) + BUFFER, nextTop,
				TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
		nextTop += TOGGLE_BUTTON_SIZE + BUFFER;

		// Opening Action
		GenericDialogPluginGC.setUpLabel(this, jLabelOpeningAction, nextTop);
		GenericDialogPluginGC.setUpComboBox(this, jComboBoxOpeningAction, nextTop);
		jComboBoxOpeningAction
				.setToolTipText("The action which should be performed each time the tool is run.");
		nextTop += TOGGLE_BUTTON_SIZE + BUFFER;
		// Done after nextTop has moved on, which is harmless because selection does not affect
		// layout.
		jComboBoxOpeningAction.setSelectedItem(OpeningActionDialog.OPENING_NO_ACTION);

		// Default Model
		GenericDialogPluginGC.setUpLabel(this, jLabelDefaultModel, nextTop);
		GenericDialogPluginGC.setUpTextFeild(this, jTextFieldDefaultModel, nextTop);
		add(jButtonDefaultModel);
		jButtonDefaultModel.setHorizontalAlignment(SwingConstants.CENTER);
		// This initial position places a 100 px button just after the field; resizeContents later
		// narrows it to 20 px at the panel's right edge.
		jButtonDefaultModel.reshape(LEFT_MARGIN + LABEL_WIDTH + BUFFER
				+ jTextFieldDefaultModel.getWidth() + BUFFER, nextTop, 100,
				TOGGLE_BUTTON_SIZE);
		jButtonDefaultModel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browseButtonPressed(e);
			}
		});
		nextTop += TOGGLE_BUTTON_SIZE + BUFFER;
	}

	public void destroy() {
		// Clears the properties reference; the page's controls and stored properties are left as
		// they are.
		mp = null;
	}

}
