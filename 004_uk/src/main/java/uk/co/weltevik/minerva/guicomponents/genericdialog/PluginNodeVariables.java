/*
 * Lets the user edit the constants attached to one node. Each existing Variable becomes a
 * GUIVariable row with a name field and a default-value field. resizeContents stacks these rows
 * under the instruction text and the column headings, and the add button sits below the last row.
 * Rows can be added, selected with the mouse and deleted from a popup menu. Deleting a row that
 * holds an existing Variable only queues that Variable in variablesToRemove. The ExtendedBN is
 * changed only in applyButtonPressed, which validates and writes every row, performs the queued
 * removals and regenerates the node's NPT. Selection is kept only as a yellow background on the
 * fields.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.model.Variable;
import uk.co.weltevik.minerva.util.model.VariableList;

/**
 * PluginNodeVariables.java On creation, this plugin constructs and shows itself
 * by constructing a text field containing the nodes expression constants, name
 * & default values that can be modified and added to / removed from. When the
 * apply button is pressed all changes to constants are committed.
 *
 */

public class PluginNodeVariables extends GenericDialogPluginGC {
    JLabel jLabelVariableName = new JLabel("Constant Name");

    JLabel jLabelVariableDefaultValue = new JLabel("Default Value");

    ImageIcon addVariableIcon = null;

    JButton addButton = new JButton();

    ImageIcon addVariableArrowEnd = null;

    JLabel jLabelArrowHead = new JLabel();

    JTextArea jTextAreaVarInst = new JTextArea();

    JPopupMenu jPopup = null;

    private final static String variableInstructions = "Nodes can have any number of Constants which can be used when "
	+ "defining Expressions. Below you can add new Constants defining their Name & "
	+ "Default Value and Remove or Edit existing Constants.";

    /**
     * Rows in display order, held in a raw list of GUIVariable. resizeContents lays them out in
     * this order and applyButtonPressed validates and writes them in this order.
     */
    private List guiVariables = new ArrayList();

    private ExtendedNode exn;

    private ExtendedBN exbn;

    /**
     * Only rows that already hold a Variable are queued here; new rows are simply dropped from the
     * panel.
     */
    private List<Variable> variablesToRemove = new ArrayList<Variable>(); // these
									  // will
									  // have
									  // to
									  // be
									  // removed
									  // on
									  // commiting
									  // the
									  // changes

    private PluginNPTEditor nptEditorPlugin = null; // set this if you want the
						    // nptEditor to be
						    // updated when the
						    // changes to the node
						    // are committed

    public PluginNodeVariables(ExtendedNode exn, ExtendedBN exbn) {
	// Both icons are loaded relative to PluginGraph's class, not this class.
	icon = new ImageIcon(PluginGraph.class
		.getResource("images/cube.gif"));
	rollOverIcon = new ImageIcon(PluginGraph.class
		.getResource("images/cube.gif"));
	this.exn = exn;
	this.exbn = exbn;
	this.setTitle("Node Constants");
	// exn must already be set here, because jbInit builds one row per variable of the node.
	jbInit();
	configureForObject();
	saveConfig();
    }

    @Override
    public void jbInit() {
	super.jbInit();
	addVariableIcon = new ImageIcon(PluginNodeVariables.class
		.getResource("images/addVariable.jpg"));
	addVariableArrowEnd = new ImageIcon(PluginNodeVariables.class
		.getResource("images/addVariableArrowEnd.gif"));
	jPopup = new JPopupMenu();

	// These y positions are only initial, since resizeContents at the end of jbInit places every
	// component again.
	int nexttop = 30;
	GenericDialogPluginGC.setUpTextArea(this, jTextAreaVarInst, nexttop);
	jTextAreaVarInst.setText(variableInstructions);
	jTextAreaVarInst.setForeground(Color.BLACK);
	jTextAreaVarInst.setBorder(null);
	jTextAreaVarInst.setLineWrap(true);
	jTextAreaVarInst.setWrapStyleWord(true);
	jTextAreaVarInst.setEditable(false);
	jTextAreaVarInst.setOpaque(false);
	nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
	GenericDialogPluginGC.setUpLabel(this, jLabelVariableName, nexttop);

	nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
	GenericDialogPluginGC.setUpLabel(this, jLabelVariableDefaultValue,
		nexttop);
	nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

	// Builds one row per existing constant. The name field is editable only when the Variable says
	// so, while the default field is always editable.
	VariableList vl = exn.getExpressionVariables();
	List variables = vl.getVariables();

	for (int i = 0; i < variables.size(); i++) {
	    Variable v = (Variable) variables.get(i);
	    GUIVariable guiV = new GUIVariable(v);
	    guiVariables.add(guiV);
	    GenericDialogPluginGC.setUpTextFeild(this, guiV.getVariableName(),
		    nexttop);
	    GenericDialogPluginGC.setUpTextFeild(this, guiV
		    .getVariableDefaultValue(), nexttop);
	    guiV.getVariableName().setEditable(v.isEditable());
	    nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

	}

	addButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		addNewVariable();
	    }
	});

	addButton.setSize(38, 16);
	addButton.setName("AddNewVariable");
	addButton.setIcon(addVariableIcon);
	addButton.setBorder(null);
	addButton.setFocusPainted(false);
	addButton.setToolTipText("Add New Constant");
	add(addButton);

	jLabelArrowHead.setIcon(addVariableArrowEnd);
	add(jLabelArrowHead);
	jLabelArrowHead.setSize(9, 16);
	jLabelArrowHead.setBorder(null);

	// Lays out the instructions, headings, rows and add button in one pass.
	resizeContents();
    }

    @Override
    protected boolean applyButtonPressed() {
	for (int i = 0; i < guiVariables.size(); i++) {
	    GUIVariable current = (GUIVariable) guiVariables.get(i);
	    Variable currentV = current.getVariable();
	    try {
		// possible is the typed name after TextHelper.convertToBasicASCII. A name is rejected when
		// that conversion changes it (compared ignoring case) or when
		// TextHelper.containsOnlyNumbers accepts it.
		String possible = TextHelper.convertToBasicASCII(current
			.getVariableName().getText());
		Boolean stringIsNumbers = TextHelper
			.containsOnlyNumbers(possible);
		if (!(possible.equalsIgnoreCase(current.getVariableName()
			.getText()))
			|| stringIsNumbers) {
		    if (stringIsNumbers) {
			possible += "_new";
		    }

		    JOptionPane
			    .showMessageDialog(
				    null,
				    "The constant name "
					    + current.getVariableName()
						    .getText()
					    + " is invalid. It must have no"
					    + " spaces and no characters other than (_) and cannot be a number.",
				    "Invalid constant name",
				    JOptionPane.ERROR_MESSAGE);
		    return false;
		}
		// Compares typed names exactly and case-sensitively with every other row, using reference
		// inequality to skip the row itself. Two rows both named "rate" fail on the first of them.
		for (int j = 0; j < guiVariables.size(); j++) {
		    GUIVariable guiV = (GUIVariable) guiVariables.get(j);
		    if (guiV != current) {
			if (current.getVariableName().getText().equals(
				guiV.getVariableName().getText())) {
			    JOptionPane
				    .showMessageDialog(
					    null,
					    "A constant called "
						    + current.getVariableName()
							    .getText()
						    + " already exists.",
					    "Constant declaration errors",
					    JOptionPane.ERROR_MESSAGE);
			    return false;
			}
		    }
		}
		// An empty name passes both earlier checks and is only caught here.
		if (possible.equals("")) {
		    JOptionPane.showMessageDialog(this,
			    "Constants can not have a name of zero length.",
			    "Constant Add/Update Error",
			    JOptionPane.ERROR_MESSAGE);
		    return false;
		}
		if (!(possible.equalsIgnoreCase(current.getVariableName()
			.getText()))) {
		    String infoText = "The name "
			    + current.getVariableName().getText()
			    + " is invalid. It must have no"
			    + " spaces and no characters other than (_).  \n\nDo you wish to use \""
			    + possible + "\" as the name instead?"
			    + "\n\nIf you select 'NO' then no further Constants will be added/updated.";
		    int returned = JOptionPane.showOptionDialog(this, infoText,
			    "Invalid Constant Name",
			    JOptionPane.YES_NO_OPTION,
			    JOptionPane.INFORMATION_MESSAGE, null, null, null);
		    if (returned != 0) {
			System.out
				.println("No change made to the node's expression name.");
			return false;
		    }
		    current.getVariableName().setText(possible);
		}
		// A row with no Variable is new, so it is added to the node. The returned Variable is
		// stored in the row, so a later apply updates that constant instead of adding it again.
		if (currentV == null) {
		    // new Double throws NumberFormatException for a non-numeric default, which is handled
		    // below.
		    Variable newV = exbn.addExpressionVariable(exn, current
			    .getVariableName().getText(), new Double(current
			    .getVariableDefaultValue().getText()), true);
		    current.setVariable(newV);
		} else {
		    exbn
			    .updateExpressionVariable(exn, currentV, current
				    .getVariableName().getText(), new Double(
				    current.getVariableDefaultValue()
					    .getText()));
		}
	    } catch (ExtendedBNException exbne) {
		JOptionPane.showMessageDialog(this, exbne.getMessage(),
			"Constant Add/Update Error", JOptionPane.ERROR_MESSAGE);
		exbne.printStackTrace();
		return false;
	    } catch (NumberFormatException nfe) {
		// Shows the exception text from its first double quote onward. For example, "For input
		// string: \"abc\"" yields "abc" with its quotes, while an empty field gives a message
		// without quotes and is shown as "<no value>".
		int index = nfe.getMessage().indexOf("\"");
		String invalidNo = "<no value>";
		if (index != -1) {
		    invalidNo = nfe.getMessage().substring(index);
		}
		JOptionPane.showMessageDialog(this, invalidNo
			+ " is not a valid Default Value.",
			"Constant Add/Update Error", JOptionPane.ERROR_MESSAGE);
		nfe.printStackTrace();
		return false;
	    }

	}

	// Removals run only after every row has been added or updated without error.
	for (int i = 0; i < variablesToRemove.size(); i++) {
	    Variable toRemove = (Variable) variablesToRemove.get(i);
	    try {
		exbn.removeExpressionVariable(exn, toRemove);
	    } catch (ExtendedBNException exbne) {
		JOptionPane.showMessageDialog(this, exbne.getMessage(),
			"Variable Not Removed", JOptionPane.ERROR_MESSAGE);
		exbne.printStackTrace();
		return false;
	    }
	}
	variablesToRemove.clear();
	variablesToRemove = new ArrayList<Variable>();

	// Set only through setNPTEditorPlugin, and refreshed so that it shows the changed constants.
	if (nptEditorPlugin != null) {
	    nptEditorPlugin.configureForObject();
	}
	try {
	    // The variables are already committed at this point; a failure here only reports the error
	    // and makes apply return false.
	    exbn.regenerateNPT(exn);
	} catch (Exception exbne) {
	    JOptionPane.showMessageDialog(this, exbne.getMessage(),
		    "Error generating NPT", JOptionPane.ERROR_MESSAGE);
	    exbne.printStackTrace();
	    return false;
	}
	return true;
    }

    @Override
    public void configureForObject() {

    }

    /**
     * Appends a blank row named "New_Constant" with default 0.0 and no Variable, so the next apply
     * adds it to the node. The y value of 0 is replaced when resizeContents places the row last.
     */
    private void addNewVariable() {
	GUIVariable guiV = new GUIVariable();
	GenericDialogPluginGC.setUpTextFeild(this, guiV.getVariableName(), 0);
	GenericDialogPluginGC.setUpTextFeild(this, guiV
		.getVariableDefaultValue(), 0);
	guiVariables.add(guiV);

	this.setForceUpdateOnIsApply(true);
	resizeContents();
    }

    /**
     * Appends a row bound to an existing Variable, so apply updates that constant instead of
     * adding a new one.
     */
    public void addNewVariable(Variable v) {
	GUIVariable guiV = new GUIVariable(v);
	GenericDialogPluginGC.setUpTextFeild(this, guiV.getVariableName(), 0);

	GenericDialogPluginGC.setUpTextFeild(this, guiV
		.getVariableDefaultValue(), 0);
	guiV.getVariableName().setEditable(v.isEditable());

	guiVariables.add(guiV);
	this.setForceUpdateOnIsApply(true);
	resizeContents();
    }

    /**
     * Removes the matching constant from the panel. If 'deleted' is true the
     * variable is taken off the list of variables to be removed from the node
     * when changes are applied.
     * 
     * @param v
     * @param deleted
     */
    public void removeVariable(Variable v, boolean deleted) {
	// Matches rows by their displayed name against v.getName(), ignoring case. The selection is
	// cleared first, so only the matched row is yellow when the deleting overload runs.
	for (int i = 0; i < guiVariables.size(); i++) {
	    GUIVariable guiV = (GUIVariable) guiVariables.get(i);
	    if (guiV.getVariableName().getText().equalsIgnoreCase(v.getName())) {
		resetAllGUIVariables();
		guiV.getVariableName().setBackground(Color.YELLOW);
		// Other rows are cleared first, so marking this row yellow makes the text-field overload
		// delete only this row.
		removeVariable(guiV.getVariableName());
		// The deleting overload has just queued v; with deleted set, that entry is taken back out,
		// because List.remove(Object) drops the first equal element.
		if (deleted && variablesToRemove.contains(v)) {
		    variablesToRemove.remove(v);
		}
	    }

	}
    }

    /**
     * Deletes every row whose name or default field is yellow, which is the whole current
     * selection. Rows are gathered first and removed in a second loop, so guiVariables is not
     * changed while it is being scanned.
     */
    private void removeVariable(JTextField textField) {
	List gvsToRemove = new ArrayList();
	for (int i = 0; i < guiVariables.size(); i++) {
	    GUIVariable guiV = (GUIVariable) guiVariables.get(i);
	    if ((guiV.getVariableName()).getBackground() == Color.YELLOW
		    || guiV.getVariableDefaultValue().getBackground() == Color.YELLOW) {
		gvsToRemove.add(guiV);
	    }
	}
	// now remove the selected items
	for (int i = 0; i < gvsToRemove.size(); i++) {
	    GUIVariable guiVToRemove = (GUIVariable) gvsToRemove.get(i);
	    Variable v = guiVToRemove.getVariable();
	    if (v != null) {
		variablesToRemove.add(v);
	    }
	    remove(guiVToRemove.getVariableName());
	    remove(guiVToRemove.getVariableDefaultValue());
	    guiVToRemove.destroy();
	    guiVariables.remove(guiVToRemove);
	}

	if (gvsToRemove.size() > 0) {
	    this.setForceUpdateOnIsApply(true);
	}
	resizeContents();
    }

    @Override
    public void resizeContents() {
	// preResizeCodeProcessing can veto the layout. When postResizeProcessing returns true, the
	// whole layout runs again.
	if (!preResizeCodeProcessing()) {
	    return;
	}

	final int OFFSET = 10;
	int PANEL_WIDTH = this.getPanelWidth();
	int PANEL_HEIGHT = this.getPanelHeight();
	final int NAME_FIELD_WIDTH = 150;
	final int DEFAULT_FIELD_WIDTH = 60;
	final int TEXT_FIELD_HEIGHT = 20;

	int yPos = 30;
	// The instruction area is as tall as its wrapped text needs, and everything below it moves
	// down with it.
	double instHeight = getRequiredHeightToContainText(jTextAreaVarInst
		.getText(), jTextAreaVarInst, true);
	jTextAreaVarInst.reshape(OFFSET, yPos, PANEL_WIDTH - (2 * OFFSET),
		(int) instHeight);
	yPos = getBottom(jTextAreaVarInst);
	jLabelVariableName.reshape(OFFSET, yPos, 150, 20);
	jLabelVariableDefaultValue.reshape(170, yPos, 120, 20);
	yPos = getBottom(jLabelVariableName) + 10;
	for (int i = 0; i < guiVariables.size(); i++) {
	    GUIVariable guiV = (GUIVariable) guiVariables.get(i);
	    guiV.getVariableName().reshape(OFFSET, yPos, NAME_FIELD_WIDTH,
		    TEXT_FIELD_HEIGHT);
	    // The default field's x is 10 + 150 + 10 = 170, which lines up with the "Default Value"
	    // heading.
	    guiV.getVariableDefaultValue().reshape(
		    OFFSET + NAME_FIELD_WIDTH + 10, yPos, DEFAULT_FIELD_WIDTH,
		    TEXT_FIELD_HEIGHT);
	    // Each row starts 10 pixels below the bottom of the previous name field.
	    yPos = getBottom(guiV.variableName) + 10;
	}
	addButton.reshape(OFFSET, yPos, 38, 16);
	// x = 48 is OFFSET plus the button's width of 38, so the arrow image sits directly right of
	// the add button.
	jLabelArrowHead.reshape(48, yPos, 9, 16);
	yPos = getBottom(addButton) + 10;

	if (postResizeProcessing()) {
	    resizeContents();
	}
    }

    public void destroy() {

    }

    /**
     * Making every field white clears the whole selection.
     */
    public void resetAllGUIVariables() {
	for (int i = 0; i < guiVariables.size(); i++) {
	    GUIVariable guiV = (GUIVariable) guiVariables.get(i);
	    guiV.unselectGUIVariable();
	}
    }

    /**
     * The popup is rebuilt on every right-button release, and its single item deletes all selected
     * rows.
     */
    public void constructPopupMenu(final JTextField jTextField) {
	jPopup.removeAll();
	JMenuItem removeMenuItem = new JMenuItem("Delete Selected");
	jPopup.add(removeMenuItem);

	removeMenuItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		removeVariable(jTextField);
	    }
	});

    }

    /**
     * Finds the row that owns the field by reference, or returns null when no row does.
     */
    private GUIVariable contains(JTextField jtf) {
	for (int i = 0; i < guiVariables.size(); i++) {
	    GUIVariable guiV = (GUIVariable) guiVariables.get(i);
	    if (guiV.getVariableName() == jtf
		    || guiV.getVariableDefaultValue() == jtf) {
		return guiV;
	    }
	}
	return null;
    }

    public ExtendedNode getNode() {
	return exn;
    }

    public void setNode(ExtendedNode node) {
	exn = node;
    }

    public void setNPTEditorPlugin(PluginNPTEditor nptEditorPlugin) {
	this.nptEditorPlugin = nptEditorPlugin;
    }

    /**
     * One row of the panel. v is null until the row's constant exists in the node.
     */
    public class GUIVariable {
	private JTextField variableName = new JTextField();

	private JTextField variableDefaultValue = new JTextField();

	private Variable v = null;

	public GUIVariable(Variable v) {
	    this.v = v;
	    variableName.setText(v.getName());
	    GUIComponent.filterTextFieldNumerically(variableDefaultValue, true,
		    true);
	    // The default is shown through Double.toString, so 5 appears as "5.0".
	    variableDefaultValue.setText((new Double(v.getDefaultValue()))
		    .toString());
	    variableName.addMouseListener(new PopupListener());
	    variableDefaultValue.addMouseListener(new PopupListener());
	}

	public GUIVariable() {
	    variableName.setText("New_Constant");
	    GUIComponent.filterTextFieldNumerically(variableDefaultValue, true,
		    true);
	    variableDefaultValue.setText("0.0");

	    variableName.addMouseListener(new PopupListener());
	    variableDefaultValue.addMouseListener(new PopupListener());
	}

	public JTextField getVariableName() {
	    return variableName;
	}

	public JTextField getVariableDefaultValue() {
	    return variableDefaultValue;
	}

	public Variable getVariable() {
	    return v;
	}

	public void setVariable(Variable v) {
	    this.v = v;
	}

	/**
	 * Both fields are coloured together, and selection is read back from these exact Color
	 * constants by reference.
	 */
	public void selectGUIVariable() {
	    variableName.setBackground(Color.YELLOW);
	    variableDefaultValue.setBackground(Color.YELLOW);
	}

	public void unselectGUIVariable() {
	    variableName.setBackground(Color.WHITE);
	    variableDefaultValue.setBackground(Color.WHITE);
	}

	/**
	 * A row counts as selected when either of its fields is yellow.
	 */
	public boolean selected() {
	    if (variableName.getBackground() != Color.YELLOW
		    && variableDefaultValue.getBackground() != Color.YELLOW) {
		return false;
	    }
	    return true;
	}

	public void destroy() {

	}

    }

    /**
     * One listener is attached to each field of each row.
     */
    class PopupListener extends MouseAdapter {
	public void mousePressed(MouseEvent e) {
	    /*
	     * Make left mouse button a 'select\deselect'.
	     */
	    if (SwingUtilities.isLeftMouseButton(e)) {
		// A left click without Ctrl clears every other row. The clicked row then toggles,
		// depending on the colour of the field that was clicked.
		JTextField sel = (JTextField) e.getSource();
		if (!e.isControlDown()) {
		    for (int i = 0; i < guiVariables.size(); i++) {
			GUIVariable guiV = (GUIVariable) guiVariables.get(i);
			JTextField jtfName = guiV.variableName;
			JTextField jtfDefault = guiV.variableDefaultValue;
			if (!(jtfName == sel || jtfDefault == sel)) {
			    guiV.unselectGUIVariable();
			}
		    }
		}

		GUIVariable selected = contains(sel);
		if (selected != null) {
		    if (sel.getBackground() == Color.YELLOW) {
			selected.unselectGUIVariable();
		    } else {
			selected.selectGUIVariable();
		    }
		}
	    } else if (SwingUtilities.isRightMouseButton(e)) {
		// A right click keeps a multi-row selection when the clicked field belongs to it.
		// Otherwise it behaves like a plain click, but it always selects the row so that the popup
		// acts on it.
		JTextField sel = (JTextField) e.getSource();
		if (!e.isControlDown() && !multipleSelected(sel)) {
		    for (int i = 0; i < guiVariables.size(); i++) {
			GUIVariable guiV = (GUIVariable) guiVariables.get(i);
			JTextField jtfName = guiV.variableName;
			JTextField jtfDefault = guiV.variableDefaultValue;
			if (!(jtfName == sel || jtfDefault == sel)) {
			    guiV.unselectGUIVariable();
			}
		    }
		}
		GUIVariable selected = contains(sel);
		if (selected != null) {
		    selected.selectGUIVariable();
		}

	    }

	}

	/**
	 * Returns false at once when the clicked field is white. Otherwise it returns true as soon as
	 * a second selected row is counted.
	 */
	private boolean multipleSelected(JTextField jtfClicked) {
	    int counter = 0;
	    if (jtfClicked.getBackground() == Color.WHITE) {
		return false;
	    }
	    for (int i = 0; i < guiVariables.size(); i++) {
		GUIVariable guiV = (GUIVariable) guiVariables.get(i);
		if (guiV.selected()) {
		    if (++counter > 1) {
			return true;
		    }
		}
	    }
	    return false;
	}

	/**
	 * The popup is shown at the click point inside the field that was released on.
	 */
	public void mouseReleased(MouseEvent e) {
	    /*
	     * Show popup for right mouse button.
	     */
	    if (SwingUtilities.isRightMouseButton(e)) {
		JTextField selectedField = (JTextField) e.getSource();
		constructPopupMenu(selectedField);
		jPopup.show(selectedField, e.getX(), e.getY());
	    }
	}
    } // END INNER CLASS
}
