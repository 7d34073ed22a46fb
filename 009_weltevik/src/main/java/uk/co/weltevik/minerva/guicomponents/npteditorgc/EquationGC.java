/*
 * A Swing panel that lets a user choose an expression type for a network node from a combo box and
 * type that type's parameters into a fixed pool of parseable text rows. The constructor builds
 * every widget, then setUpForCurrentParams reads the selected type to set currentNumParams and the
 * row labels. resizeContents lays out only those first rows with absolute positions. commitData
 * checks the active rows, warns about large tables, stores a new function on the node, and flags
 * the node and its children for recalculation. A shared right-click popup inserts parent ids,
 * constants or weighted functions into whichever row was clicked, and showModal runs the panel in
 * its own dialog to build a function for a partition without touching the node.
 */
package uk.co.weltevik.minerva.guicomponents.npteditorgc;

import com.sun.jna.Platform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.plaf.metal.MetalComboBoxUI;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLEditorKit;

import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogGC;
import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogPluginGC;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginExNodeProperties;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginNPTEditor;
import uk.co.weltevik.minerva.guicomponents.util.ExpressionImageFactory;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.extendedbn.BooleanEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.LabelledEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.nptgenerator.Function;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGenerator;
import uk.co.weltevik.minerva.util.nptgenerator.Normal;
import uk.co.weltevik.minerva.util.nptgenerator.TNormal;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.WeightedFunction;

/**
 * Allows user to enter mathematical expressions to define equation
 */
public class EquationGC extends GUIComponent implements DataGatherer {
	/**
	 * commitData warns once the node has this many parents or more (the test is >=), but only for
	 * nodes that are not dynamically discretised.
	 */
	private static final int MAX_NUMBER_PARENT_NODES = 6;
	/**
	 * The cell-count warning fires only when the node's NPT size is strictly greater than this
	 * value, so exactly 2500 cells passes silently.
	 */
	private static final int MAX_NUMBER_CELLS_BEFORE_WARNING = 2500;

	/**
	 * configureInstructionsTextArea shows this text for every node except BooleanEN and
	 * LabelledEN, which get the longer text below.
	 */
	private static final String instructions = "Expression parameters take the form of standard mathematical expressions and can include node names (available by right-clicking in the parameter's text field).\n\nIf a parameter is badly formed, the text field will have a red border. You can find out the problem by holding the mouse over the field. ";
	private static final String instructionsForBooleanLabelled = "Expression parameters take the form of standard mathematical expressions and can include node names (available by right-clicking in the parameter's text field).\n\nIf a parameter is badly formed, the text field will have a red border. You can find out the problem by holding the mouse over the field. You must be careful to get the syntax of Boolean expressions correct as ValsaFen will not always handle incorrect expressions. Note, for example, that if you wish to use an expression to capture the 'or' operator the correct syntax is: if (a == \"True\" || b == \"False\", \"True\", \"False\") and not if (a || b, \"True\", \"False\"). Also, you must be careful to specify the exact state values in the expression, so if the state is \"True\" then you must not enter \"True\" and not \"TRUE\"";
	/**
	 * Rendered as HTML in jTextAreaNPTDiffrenceWarning. The listener there never follows the
	 * anchor; activating it only calls commitData.
	 */
	private static final String nptVformulaeDifrenceWarning = "<html><body><font face=\"Dialog\" color=\"#FF0000\" size=\"3\">Warning: The NPT for this node has been manually modified.  Click <a href=\"http://www.google.com\">here</a> to re-apply the NPT and overwrite these changes.</font></body></html>";

	protected static final Font BASIC_FONT = new Font("Dialog", Font.PLAIN, 11);
	protected static final Font HEADER_FONT = new Font("Dialog", Font.BOLD, 11);
	private static final String VARIABLE_MENU_INDICATOR = "Variable";
	/**
	 * Loaded from the class's resources when the class loads. The label built from it in jbInit
	 * calls commitData on any mouse click.
	 */
	static ImageIcon nptReCalc = new ImageIcon(EquationGC.class.getResource("images/functionNotDefined.jpg"));
	JTextArea jTextAreaFormulaCBLabel; // combo box lable text area
	JComboBox jComboBoxFormulaName; // combo box to choose the distribution
	// type
	JTextArea jTextAreaInstructions; // Instructions
	private JLabel jLabelNPTReCalc;
	private JEditorPane jEditorPaneNPTReCalc;

	/**
	 * The three lists are parallel: index i in each refers to the same parameter row. jbInit fills
	 * them once with NPTGenerator.getMaxNumParameters() entries. Only the first currentNumParams
	 * rows are laid out, validated and committed.
	 */
	List jTextAreaParamLabels = new ArrayList(); // parameters labels
	List jTextAreaParams = new ArrayList(); // Parameters input for Nodes
	List parseableTextAreaScrolls = new ArrayList();
	JEditorPane jTextAreaNPTDiffrenceWarning; // Warning that the NPT has been
	// manually modified
	protected ExtendedBN bn;
	protected ExtendedNode node;
	private GenericDialogPluginGC parentDialog;
	/**
	 * Holds the last function passed to configureGUIWithFunction, which may be null.
	 */
	private ExtendedNodeFunction currentConfiguredFunction = null;

	/**
	 * A single popup shared by every parameter row. setUpRightClickMenu empties and rebuilds it,
	 * and PopupListener shows it over the clicked row.
	 */
	JPopupMenu popup = new JPopupMenu();
	private JDialog parentFrame = null;
	/**
	 * Set by the OK button in showModal, but only when every active row is valid, or set directly
	 * through setPartitionedFunction. It stays null if the dialog is cancelled before any value is
	 * set.
	 */
	private ExtendedNodeFunction partitionedFunction = null;
	public boolean displayingAsDialog = false;
	/**
	 * Set by PopupListener on each right click. popUpMenuItemSelected inserts its text at this
	 * component's caret.
	 */
	Component rightClickedComponent;

	/**
	 * The starting value of 2 is replaced in the constructor by setUpForCurrentParams, according
	 * to the first combo entry.
	 */
	int currentNumParams = 2;
	/**
	 * True only while comboBox_ActionPerformed runs. It tells resizeContents to shrink every row
	 * first, so rows left over from a type with more parameters disappear.
	 */
	boolean newFunctionJustSelected = false;
	Map formulaParameters;
	String[] formulaTypes;
	/**
	 * Filled before jbInit runs, because each ParseableTextArea receives this list when it is
	 * created. It holds the parents' connected ids followed by the node's expression variable
	 * names.
	 */
	List validParserVariables = new ArrayList();
	public final boolean partitionedExpression;

	/**
	 * The order of steps matters here. formulaTypes and validParserVariables must be filled before
	 * jbInit, which builds the combo entries and text areas from them. setUpForCurrentParams must
	 * come after jbInit, because it reads the combo selection. If jbInit fails, the exception is
	 * printed and construction carries on.
	 */
	public EquationGC(ExtendedBN bn, ExtendedNode node, GenericDialogPluginGC parent,
			boolean partitionedExpression) {
		this.partitionedExpression = partitionedExpression;
		this.formulaParameters = NPTGenerator.getFunctionParametersMap();
		this.formulaTypes = node.getSupportedFunctionTypes();
		this.bn = bn;
		this.node = node;
		// add ids of the parents which are the variables used
		this.validParserVariables.addAll(bn.getParentConnectedNodeIds(node));
		this.validParserVariables.addAll(node.getExpressionVariables()
				.getAllVariableNames());
		parentDialog = parent;
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace(Environment.err());
		}
		setUpForCurrentParams();

	}

	/**
	 * Creates and adds every child component but sizes none of them; all placement happens later
	 * in resizeContents through reshape calls.
	 */
	void jbInit() throws Exception {
		getBackgroundComponent().setOpaque(true);

		jTextAreaInstructions = new JTextArea();
		configureInstructionsTextArea(jTextAreaInstructions);
		jTextAreaInstructions.setFont(new Font("Dialog",
				Font.PLAIN, 12));
		jTextAreaInstructions.setLineWrap(true);
		jTextAreaInstructions.setWrapStyleWord(true);
		jTextAreaInstructions.setEditable(false);
		jTextAreaInstructions.setOpaque(false);
		add(jTextAreaInstructions);

		jTextAreaNPTDiffrenceWarning = new JEditorPane();
		jTextAreaNPTDiffrenceWarning.setEditable(false);
		jTextAreaNPTDiffrenceWarning.setOpaque(false);
		add(jTextAreaNPTDiffrenceWarning);

		// Only ACTIVATED events re-run commitData; hovering over the link (ENTERED or EXITED) does
		// nothing. Any exception is printed rather than passed to Swing.
		final String reprtIncorretNPTmessage = nptVformulaeDifrenceWarning;
		jTextAreaNPTDiffrenceWarning.setContentType("text/html");
		jTextAreaNPTDiffrenceWarning.setEditorKit(new HTMLEditorKit());
		jTextAreaNPTDiffrenceWarning
				.setText(reprtIncorretNPTmessage);
		((HTMLEditorKit) jTextAreaNPTDiffrenceWarning.getEditorKit())
				.setLinkCursor(new Cursor(Cursor.HAND_CURSOR));
		jTextAreaNPTDiffrenceWarning
				.addHyperlinkListener(new HyperlinkListener() {
					public void hyperlinkUpdate(final HyperlinkEvent e) {
						try {
							if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
								commitData();
							}
						} catch (final Exception exc) {
							exc.printStackTrace(Environment.err());
						}
					}
				});

		// CALCULATION WARNING
		jLabelNPTReCalc = new JLabel(nptReCalc);
		final MouseListener reCalcListener = new MouseAdapter() {
			public void mouseClicked(final MouseEvent e) {
				commitData();
				return;
			}
		};
		jLabelNPTReCalc.addMouseListener(reCalcListener);
		add(jLabelNPTReCalc);

		// The anchor's href is empty, but activating it still fires the listener below, which
		// calls commitData.
		final String recalcText = "<html><body><font face=\"Dialog\" color=\"#FF0000\" size=\"3\"><a href=\"\">The NPT has been reset and needs to be re-calculated in order to be valid for the defined Expression. Please check expressions are correct then recalculate the model.</a></font></body></html>";
		jEditorPaneNPTReCalc = new JEditorPane();
		jEditorPaneNPTReCalc.setEditable(false);
		jEditorPaneNPTReCalc.setOpaque(false);
		add(jEditorPaneNPTReCalc);
		jEditorPaneNPTReCalc.setContentType("text/html");
		jEditorPaneNPTReCalc.setEditorKit(new HTMLEditorKit());
		jEditorPaneNPTReCalc.setText(recalcText);
		((HTMLEditorKit) jEditorPaneNPTReCalc.getEditorKit())
				.setLinkCursor(new Cursor(Cursor.HAND_CURSOR));
		jEditorPaneNPTReCalc.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(final HyperlinkEvent e) {
				try {
					if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
						commitData();
					}
				} catch (final Exception exc) {
					exc.printStackTrace(Environment.err());
				}
			}
		});

		jTextAreaFormulaCBLabel = new JTextArea("Expression Type");
		jTextAreaFormulaCBLabel.setFont(new Font("Dialog",
				Font.PLAIN, 12));
		jTextAreaFormulaCBLabel.setEditable(false);
		jTextAreaFormulaCBLabel.setOpaque(false);
		add(jTextAreaFormulaCBLabel);

		jComboBoxFormulaName = new JComboBox();
		// On Mac the Metal look is installed for this combo box only, leaving the rest of the
		// panel unchanged.
		if (Platform.getOSType() == Platform.MAC) // use the Metal combo box
			// UI on Mac
			jComboBoxFormulaName.setUI(new MetalComboBoxUI());
		// For selected entries the renderer clears the foreground after the default renderer has
		// set it. A null foreground makes the label take its foreground from its parent instead.
		jComboBoxFormulaName.setRenderer(new DefaultListCellRenderer() { // clear
			// the foreground of selected items
			public Component getListCellRendererComponent(final JList list,
					final Object value, final int index,
					final boolean isSelected, final boolean cellHasFocus) {
				final JLabel label = (JLabel) super.getListCellRendererComponent(
						list, value, index, isSelected, cellHasFocus);

				if (isSelected) {
					label.setForeground(null);
				}

				return label;
			}
		});

		// Entry i in the combo always corresponds to formulaTypes[i], whether it shows a
		// prettified label or the raw name. getSelectedFormula, commitData and setParamLabels all
		// rely on this index match to map the selection back to a type name.
		for (int i = 0; i < formulaTypes.length; i++) {// insert available
			// expressions into
			// jComboBoxFormulaName
			// so can choose one
			final String s = formulaTypes[i];

			// Hack to show simple functions using a prettified names as
			// entries
			// in combo box
			final String[] exprData = ExpressionImageFactory.expressionNameMap
					.get(s);
			// Only a name-map entry with exactly four elements is used, and its fourth element
			// becomes the display label. Anything else falls back to the raw type name.
			if (exprData != null && exprData.length == 4) {
				final String labelHTML = exprData[3];
				jComboBoxFormulaName.addItem(labelHTML);
			} else

				jComboBoxFormulaName.addItem(s);
		}
		jComboBoxFormulaName
				.setBorder(BorderFactory
						.createLineBorder(GenericDialogGC.borderColour));
		jComboBoxFormulaName.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(final java.awt.event.ActionEvent e) {
				comboBox_ActionPerformed(e);
			}
		}); // if user selects another expression from the list
		add(jComboBoxFormulaName);

		// Builds the largest number of rows any type can need, once. Later type changes only
		// resize or hide rows; they never create or remove them.
		for (int i = 0; i < NPTGenerator.getMaxNumParameters(); i++) { // create
			// parameter
			// labels
			// and
			// input
			// areas

			final JLabel label = new JLabel();
			visuallyConfigureLabel(label);
			add(label);
			jTextAreaParamLabels.add(label);

			final ParseableTextArea paramBox = new ParseableTextArea(validParserVariables, partitionedExpression);
			final JScrollPane myJSP = new JScrollPane(paramBox);
			myJSP
					.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			// On each key release the row recomputes its automatic line breaks from the typed
			// character, then the whole panel is laid out again, so a growing expression can
			// change its height.
			paramBox.addKeyListener(new KeyListener() {
				public void keyPressed(final KeyEvent arg0) {
				}

				public void keyReleased(final KeyEvent arg0) {
					final ParseableTextArea pta = (ParseableTextArea) arg0
							.getSource();
					pta.updateLineWrapping(arg0.getKeyChar());

					resizeContents(); // ensure the parent dialog resizes if
					// necessary
				}

				public void keyTyped(final KeyEvent arg0) {
				}

			});

			// Rows 2 and 3 hold the lower and upper range bounds. For RankedEN nodes they are
			// disabled, so the fixed defaults are shown but cannot be edited.
			if (i == 2 || i == 3) { // 2 = range lower bound, 3 = range upper
				// bound
				if (node instanceof RankedEN) {
					paramBox
							.setEnabled(false); // cannot alter bounds values
					// for ranked, this allows default
					// values to be displayed
				} else
					paramBox.setEnabled(true);
			}

			filterTextArea(paramBox, Function.ALLOWED_CHARACTERS);

			// configurePopup adds a PopupListener only when the node has parents or expression
			// variables at this moment, and it rebuilds the shared popup on each call.
			configurePopup(paramBox); // configure popup on parameter textAreas
			paramBox.resetDocumentListener();
			// With editable set to true this clears the text. That is why the bound values below
			// are written after this call; writing them earlier would wipe them.
			visuallyConfigureTextArea(paramBox, true); // configure parameter
			// textAreas
			add(myJSP);
			jTextAreaParams.add(paramBox);
			parseableTextAreaScrolls.add(myJSP);
			// For a continuous, non-ranked node, row 2 is prefilled with the node's first bound.
			// IntegerIntervalEN truncates it with an int cast, so 4.7 shows as "4"; other nodes
			// show the double form, so 0 shows as "0.0".
			if (i == 2 && node instanceof ContinuousEN && !(node instanceof RankedEN)) {
				final ContinuousEN cen = (ContinuousEN) node;
				final double lowest = cen.getFirstBound();
				if (node instanceof IntegerIntervalEN) {
					paramBox.setText(String.valueOf((int) lowest));
				} else
					paramBox.setText(String.valueOf(lowest));// set the value
			}
			if (i == 3 && node instanceof ContinuousEN && !(node instanceof RankedEN)) {
				final ContinuousEN cen = (ContinuousEN) node;
				final double highest = cen.getLastBound();
				if (node instanceof IntegerIntervalEN) {
					paramBox.setText(String.valueOf((int) highest));
				} else
					paramBox.setText(String.valueOf(highest));// set the value
			}
			// Ranked nodes always show 0 and 1 in the bound rows. Casting to int gives "0" and "1"
			// rather than "0.0" and "1.0".
			if (node instanceof RankedEN) {
				final RankedEN ren = (RankedEN) node;
				if (i == 2) {
					double s = 0;
					paramBox.setText(String.valueOf((int) s));
				} else if (i == 3) {
					double s = 1;
					paramBox.setText(String.valueOf((int) s));
				}
			}
		}
}

	private void notifyResizeRequired() {
		fireResizeRequiredEvent(this);
	}

	/**
	 * Looks up the parameter names for the selected type and writes them into the first labels,
	 * one per name. Labels beyond that count keep their old text; resizeContents hides them
	 * instead.
	 */
	protected void setParamLabels() {
		final String expressionName = formulaTypes[jComboBoxFormulaName
				.getSelectedIndex()]; // get the expression
		final String[] relevantParameters = (String[]) formulaParameters
				.get(expressionName); // get the parameters for expression
		for (int i = 0; i < relevantParameters.length; i++) {
			final JLabel jTextField = (JLabel) jTextAreaParamLabels
					.get(i);
			jTextField.setText(relevantParameters[i]); // edit parameter labels
			// on GUI
		}

	}

	/**
	 * The layout is recomputed from scratch on every call, and only when preResizeCodeProcessing
	 * allows it. Each active row is placed 10 px below the previous one, and the vertical space is
	 * shared out by the number of active rows.
	 */
	public void resizeContents() {
		boolean notDDnode = true;
		if (node instanceof ContinuousEN
				&& ((ContinuousEN) node).isDynamicallyDiscretisable()) {
			notDDnode = false;

		}
		if (preResizeCodeProcessing()) {
			isEnabled();
			final int OFFSET = 10;
			final int PANEL_WIDTH = getPanelWidth();
			final int ROW_HEIGHT = 20;
			final int TEXT_AREA_WIDTH = 125;
			final int SCROLL_HEIGHT_PER_ROW = 18;
			// With a 490 px panel this gives 490 - 125 - 20 = 345 px for each input column.
			final int TEXT_FIELD_WIDTH = PANEL_WIDTH - TEXT_AREA_WIDTH
					- OFFSET * 2;
			int yPos = 0;

			jTextAreaInstructions.reshape(0, yPos, PANEL_WIDTH
					- OFFSET * 2, ROW_HEIGHT);
			resizeTextAreaforText(jTextAreaInstructions);
			yPos = getBottom(jTextAreaInstructions);

			jTextAreaFormulaCBLabel.reshape(0, yPos, TEXT_AREA_WIDTH,
					ROW_HEIGHT); // resize label
			// The combo box is given 20 * 3 + 9 = 69 px of height.
			jComboBoxFormulaName.reshape(TEXT_AREA_WIDTH + OFFSET, yPos,
					TEXT_FIELD_WIDTH, ROW_HEIGHT * 3 + 9); // resize
			// combo
			// box
			yPos = getBottom(jComboBoxFormulaName) + OFFSET;

			if (newFunctionJustSelected) {
				for (int i = 0; i < jTextAreaParamLabels.size(); i++) {
					minimiseComponent((JComponent) jTextAreaParamLabels
							.get(i));
					minimiseComponent((JComponent) parseableTextAreaScrolls
							.get(i));
				}
			}
			// Ten text rows are split evenly with integer division. For example, 3 parameters get
			// 10 / 3 = 3 rows each, or 54 px of scroll height. A single parameter falls back to 5
			// rows.
			int rows = 5;
			if (currentNumParams > 1) // 10 rows shared between the parameters
				rows = 10 / currentNumParams;
			for (int i = 0; i < currentNumParams; i++) {
				final JLabel jta = (JLabel) jTextAreaParamLabels
						.get(i);
				jta.reshape(0, yPos, TEXT_AREA_WIDTH, ROW_HEIGHT);

				final JScrollPane jsp = (JScrollPane) parseableTextAreaScrolls
						.get(i);
				final ParseableTextArea jtf = (ParseableTextArea) jTextAreaParams
						.get(i);
				jtf.setRows(rows);

				jsp.reshape(TEXT_AREA_WIDTH + OFFSET, yPos,
						TEXT_FIELD_WIDTH, rows * SCROLL_HEIGHT_PER_ROW);
				jtf.setSize(TEXT_FIELD_WIDTH, rows * SCROLL_HEIGHT_PER_ROW);

				yPos = getBottom(jsp) + OFFSET;
				// Ensures the currect number of auto-entered new lines
				jtf.updateLineWrapping("");
			}

			// If postResizeProcessing asks for another pass, the layout recurses. It stops only
			// when that method returns false.
			if (postResizeProcessing())
				resizeContents();
		}
	}

	/**
	 * These steps must run in order: mark the change, recount the rows and relabel them, rebuild
	 * the popup (its weight menu depends on the selected type), tell the parent to resize, lay out
	 * the panel, and then clear the flag. Errors are printed and not passed on.
	 */
	private void comboBox_ActionPerformed(final java.awt.event.ActionEvent e) {
		try {
			newFunctionJustSelected = true;
			setUpForCurrentParams();
			setUpRightClickMenu();
			notifyResizeRequired();
			resizeContents();
			newFunctionJustSelected = false;
		} catch (final Exception ex) {
			ex.printStackTrace(Environment.err());
		}
	}

	public void destroy() {
	}

	/**
	 * Called by the constructor, by configureGUIWithFunction and by the combo handler, each time
	 * after the combo selection is in place.
	 */
	protected void setUpForCurrentParams() {
		currentNumParams = NPTGenerator.getNumParameters(getSelectedFormula());
		setParamLabels();
	}

	/**
	 * Checks only the active rows. subList needs currentNumParams to be no larger than the number
	 * of rows created in jbInit.
	 */
	public boolean isDataComplete() {
		final List relevantParams = jTextAreaParams.subList(0, currentNumParams);
		return checkCompleteness(relevantParams);
	}

	/**
	 * Works on a clone of the default function retyped to 1, so setting it as current leaves the
	 * stored default untouched. The GUI is then refreshed from it. Any exception is printed and
	 * gives false.
	 */
	public boolean resetDefaults() {
		try {
			final ExtendedNodeFunction enf = (ExtendedNodeFunction) node
					.getDefaultNodeFunction().clone();
			enf.setType(1);
			node.setCurrentNodeFunction(enf);
			configureGUIWithFunction(node.getCurrentNodeFunction());
			return true;
		} catch (final Exception e) {
			e.printStackTrace(Environment.err());
			return false;
		}
	}

	/**
	 * Copies the current function into the defaults, retyped to 0, but only after commitData
	 * succeeds. When commitData returns false nothing is copied and true is still returned; false
	 * comes only from an exception during cloning or storing.
	 */
	public boolean setAsDefaults() {
		if (commitData()) {
			try {
				final ExtendedNodeFunction enf = (ExtendedNodeFunction) node
						.getCurrentNodeFunction().clone();
				enf.setType(0);
				node.setDefaultNodeFunction(enf);
			} catch (final Exception e) {
				e.printStackTrace(Environment.err());
				return false;
			}
		}
		return true;
	}

	/**
	 * Stops at the first row that is invalid or incomplete. An empty list counts as complete.
	 */
	public boolean checkCompleteness(final List textFields) {
		boolean complete = true;
		for (int i = 0; i < textFields.size(); i++) {
			final ParseableTextArea pta = (ParseableTextArea) textFields
					.get(i);
			if (!pta.isValid() || !pta.isComplete()) {
				complete = false;
				break;
			}
		}
		return complete;
	}

	/**
	 * When every active row passes, this builds the function, shows size warnings, stores the
	 * function on the node and flags recalculation; the NPT itself is not generated here. When the
	 * rows fail, the outcome depends on the node type, set out in the final branches.
	 */
	public boolean commitData() {
		if (isDataComplete()) {
			try {
				final String functionType = formulaTypes[jComboBoxFormulaName
						.getSelectedIndex()];
				// set oldFunction
				final ExtendedNodeFunction oldFunction = node
						.getCurrentNodeFunction();
				Function function = null;
				final List functionParams = new ArrayList();
				final List formattedFunctionParams = new ArrayList();
				boolean completeParameters = true;
				// Each row is checked again and stored in two forms. The first has newlines and
				// tabs removed and is used for the NPT expressions. The second is only trimmed,
				// keeping the user's formatting for display.
				for (int i = 0; i < currentNumParams; i++) {
					final ParseableTextArea pta = (ParseableTextArea) jTextAreaParams
							.get(i);
					if (!pta.isComplete() || !pta.isValid()) {
						completeParameters = false;
						break;
					}
					functionParams.add(TextHelper
							.removeNewLinesAndTabs(pta.getText().trim()));
					formattedFunctionParams.add(pta.getText().trim());
				}
				// Walks up from the component the editor sits on to the nearest enclosing JDialog,
				// which then owns the message boxes. If there is none, parentD is null. This step
				// assumes parentDialog is a PluginNPTEditor.
				Component c = ((PluginNPTEditor) parentDialog)
						.getSitsOnComponent();
				JDialog jd = null;
				while (c.getParent() != null) { // find parent dialog if
					// included
					c = c.getParent();
					if (c instanceof JDialog) {
						jd = (JDialog) c;
						break;
					}
				}
				final JDialog parentD = jd;
				if (!completeParameters) {
					node.setCurrentNodeFunction(oldFunction);
					final JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
					jOptionHandler
							.showMessageDialog(
									parentD,
									"All parameters must be complete and correct before you can apply the expression.",
									"Expression Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}

				bn.getNumberOfCellsForNPT(node);
				final List parentNodes = bn.getParentNodes(node);
				// The size warnings are based on this count and the number of parents. For
				// example, 3000 cells with 2 parents shows only the large-NPT text, while 6
				// parents adds the text about parent count.
				final int numberOfVirtualCells = node.getNPTSize(parentNodes);
				final int numParents = parentNodes.size();
				// dynamically discretised nodes proceed without the size
				// warnings
				boolean notDDnode = true;
				if (node instanceof ContinuousEN
						&& ((ContinuousEN) node).isDynamicallyDiscretisable()) {
					notDDnode = false;

				}
				if ((numberOfVirtualCells > MAX_NUMBER_CELLS_BEFORE_WARNING || numParents >= MAX_NUMBER_PARENT_NODES)
						&& notDDnode) {
					String parents = "parents";
					if (numParents == 1)
						parents = "parent";
					int option;
					String message1 = "", message2 = "";
					if ((numParents >= MAX_NUMBER_PARENT_NODES)
							&& notDDnode) {
						message1 = "- The current node has "
								+ numParents
								+ " "
								+ parents
								+ ", this is not advised as it can cause\nlarge NPTs, which cause slow calculation times.  If possible, use binary factorisation,\nreduce the number of states on this node.\n\n";
					}
					if (numberOfVirtualCells > MAX_NUMBER_CELLS_BEFORE_WARNING)
						message2 = "The current node has a very large NPT and the calculation may be slow.\n\n";
					final JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
					option = jOptionHandler.showConfirmDialog(
							parentD,
							message1 + message2,
							"",
							JOptionPane.DEFAULT_OPTION,
							JOptionPane.WARNING_MESSAGE);

					// The confirm box has a single default button. Only closing the window aborts;
					// pressing the button carries on with the commit.
					if (option == JOptionPane.CLOSED_OPTION)
						return false;
				}
				// Count continuous parents that are dynamically discretised or
				// connectable input nodes
				int PCount = 0;
				// DDcount is computed only when there are more than two continuous parents. It
				// counts parents that are continuous and either dynamically discretised or
				// connectable input nodes; otherwise it stays 0.
				PCount = bn.getConParentsNumber(node);
				int DDcount = 0;
				if (PCount > 2) {
					final List ppnodes = bn.getParentNodes(node);

					for (int p = 0; p < ppnodes.size(); p++) {
						final ExtendedNode pnode = (ExtendedNode) ppnodes.get(p);
						if (pnode instanceof ContinuousEN && ((ContinuousEN) pnode).isDynamicallyDiscretisable()  || 
								pnode instanceof ContinuousEN && ((ContinuousEN) pnode).isConnectableInputNode()  ) {
							DDcount++;
						}
					}

				}

				// The stored function has type 1 and keeps the formatted parameters.
				// setNPTsimpleExpressions then receives both the flattened and the formatted
				// lists.
				node.setCurrentNodeFunction(new ExtendedNodeFunction(
						functionType, formattedFunctionParams,
						1));

				node.setNPTsimpleExpressions(functionType, functionParams,
						formattedFunctionParams);

				node.setNptReCalcRequired(true);

				// Warning only for dynamically discretised continuous nodes
				if (node instanceof ContinuousEN
						&& DDcount > 2
						&& (node.getExpression() != null || (node
								.getPartitionedExpressions() != null && PCount > 2))
						&& !(node instanceof RankedEN)
						&& ((ContinuousEN)node).isDynamicallyDiscretisable()) {
					if (node.getFunctionMode() == 2) {
						final JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
						jOptionHandler
								.showMessageDialog(
										null,
										"Node contains partitioned expression that will not be binary factorized.\nIf calculation slow consider factorizing manually.\n\nRisk Object: "
												+ bn.getName()
												+ " Node:  "
												+ node.getName()
														.getShortDescription(),
										"Binary Factorization",
										JOptionPane.INFORMATION_MESSAGE);

					} else {
						boolean containsNonBFfunction = false;
						containsNonBFfunction = ((ContinuousEN) node)
								.checkExpressionToDetectComplexFunction();

						if (containsNonBFfunction) {
							final JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
							jOptionHandler
									.showMessageDialog(
											null,
											"Node contains complex expression  [such as exp(), cos() etc.] that will not be binary factorized.\nIf calculation slow consider factorizing manually.\n\nRisk Object: "
													+ bn.getName()
													+ " Node:  "
													+ node.getName()
															.getShortDescription(),
											"Binary Factorization",
											JOptionPane.INFORMATION_MESSAGE);
						}
					}
				}

				// After the saved priors are restarted, each child of the node is flagged for
				// recalculation too, since its inputs change with this node.
				bn.restartSavedPriors();
				if (parentDialog instanceof PluginNPTEditor) {
					final PluginNPTEditor nptEditor = (PluginNPTEditor) parentDialog;
					final List children = bn.getChildNodes(node);
					for (int i = 0; i < children.size(); i++) {
						final ExtendedNode childNode = (ExtendedNode) children
								.get(i);
						childNode.setNptReCalcRequired(true);
					}

				}
				resizeContents();
				((PluginNPTEditor) parentDialog).setFailedLastExpression(false);

				return true;

			} catch (final Exception e) {
				((PluginNPTEditor) parentDialog).setFailedLastExpression(true);
				final JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
				jOptionHandler
						.showMessageDialog(
								this,
								"There was a problem generating the NPT: " + e,
								"Expression Error",
								JOptionPane.ERROR_MESSAGE);

				e.printStackTrace(Environment.err());
				return false;
			}
		} else if (node instanceof ContinuousEN && !(node instanceof RankedEN) && PluginExNodeProperties.nodeTypeChangedMessage) {

			final ExtendedNodeFunction enf = node.getCurrentNodeFunction();
			final List parametersList = enf.getParameters();
			if (!parametersList.isEmpty()) {
				PluginExNodeProperties.nodeTypeChangedMessage = false;
				return true;				
			}
		} else if (node instanceof RankedEN) {
			return false;
		}
		final JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
		String message;
		message = "Note that a default expression has been defined for you.\nPlease enter a valid expression and press 'Apply' again.";
		jOptionHandler
				.showMessageDialog(
						this,
						JOptionMessageHandler.wrapHTMLMessage(message, 250),
						"Expression(s) Reset or Missing",
						JOptionPane.WARNING_MESSAGE);

		return false;
	}

	/**
	 * Lists the node name followed by each parent's name, separated by commas, for example "Cost,
	 * Size, Effort", in a confirmation message owned by the given component.
	 */
	static void notifyFunctionApplied(final ExtendedBN bn, final ExtendedNode node,
			final Component component) throws ExtendedBNException,
			InconsistentEvidenceException {
		final StringBuffer nodeString = new StringBuffer();
		nodeString.append(node.getName().getShortDescription());
		final List parents = bn.getParentNodes(node);
		for (int i = 0; i < parents.size(); i++) {
			final ExtendedNode parent = (ExtendedNode) parents.get(i);
			nodeString.append(", ").append(
					parent.getName().getShortDescription());
		}
		final JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
		jOptionHandler
				.showMessageDialog(
						component,
						"The underlying probability table has been modified successfully.\n\n You should verify that the BN still behaves as you expect\n by entering observations and viewing risk graphs for the following nodes:\n\n "
								+ nodeString.toString(), "NPT Modified",
						JOptionPane.INFORMATION_MESSAGE);

	}

	/**
	 * Works depth first through the menu tree, removing every action listener from each menu item
	 * before the popup is emptied.
	 */
	protected void clearActionListeners(final MenuElement me) {
		if (me instanceof JMenuItem) {
			final JMenuItem jmi = (JMenuItem) me;
			final ActionListener[] als = jmi.getActionListeners();
			for (int j = 0; j < als.length; j++)
				jmi.removeActionListener(als[j]);
		}
		final MenuElement[] mes = me.getSubElements();
		for (int i = 0; i < mes.length; i++)
			clearActionListeners(mes[i]);

	}

	/**
	 * Rebuilds the popup with up to three submenus, and each item's name tells
	 * popUpMenuItemSelected what it does. Parent items carry the numeric node id. Constant items
	 * carry VARIABLE_MENU_INDICATOR. Weighted items carry the function's true name, which fails
	 * integer parsing and so reaches the weighting branch.
	 */
	protected void setUpRightClickMenu() throws ExtendedBNException,
			InconsistentEvidenceException, InstantiationException,
			IllegalAccessException {
		clearActionListeners(popup);
		popup.removeAll();
		final ActionListener menuListener = new ActionListener() {

			public void actionPerformed(final ActionEvent e) {
				popUpMenuItemSelected(e);
			}
		};

		final List parentNodes = bn.getParentNodes(node);
		JMenu menu = null;
		if (parentNodes.size() > 0) {
			menu = new JMenu("Insert parent");
			popup.add(menu);
			for (int i = 0; i < parentNodes.size(); i++) {
				final ExtendedNode parent = (ExtendedNode) parentNodes.get(i);
				final String text = parent.getName().getShortDescription()
						+ " (" + parent.getConnNodeId() + ")";
				final String name = String.valueOf(parent.getId());
				final JMenuItem jmi = new JMenuItem(text);
				jmi.setName(name);
				jmi.addActionListener(menuListener);
				menu.add(jmi);
			}
		}

		if (node.getExpressionVariables().getVariables().size() > 0) {
			menu = new JMenu("Insert constant");
			popup.add(menu);
			final List allVarNames = node.getExpressionVariables()
					.getAllVariableNames();
			for (int i = 0; i < allVarNames.size(); i++) {
				final String varName = (String) allVarNames.get(i);
				final JMenuItem jmi = new JMenuItem(varName);
				jmi.setName(VARIABLE_MENU_INDICATOR);
				jmi.addActionListener(menuListener);
				menu.add(jmi);
			}
		}
		// The weight submenu appears only for ranked nodes when TNormal is selected. Each class in
		// WEIGHTED_FUNCTIONS is created through its no-argument constructor just to read its
		// names.
		if (node instanceof RankedEN && getSelectedFormula().equals(TNormal.displayName)) {
			menu = new JMenu("Insert weight expression");
			popup.add(menu);

			for (int i = 0; i < Function.WEIGHTED_FUNCTIONS.length; i++) {
				final Class cl = Function.WEIGHTED_FUNCTIONS[i];
				final WeightedFunction wf = (WeightedFunction) cl.newInstance();
				final JMenuItem jmi = new JMenuItem(wf.getDisplayName());
				jmi.setName(wf.getTrueName());
				jmi.addActionListener(menuListener);
				menu.add(jmi);
			}
		}
	}

	protected JTextField getNewTextField() {
		final JTextField jtf = new JTextField();
		configurePopup(jtf);
		return jtf;
	}

	private void configurePopup(final JTextField jtf) {
		try {
			if (bn.getParentNodes(node).size() > 0
					|| node.getExpressionVariables().getVariables().size() > 0) {
				setUpRightClickMenu();
				jtf.addMouseListener(new PopupListener());

			}
		} catch (final Exception e) {
			e.printStackTrace(Environment.err());
		}
	}

	/**
	 * Same rule as the JTextField version: the listener is attached only if the node has parents
	 * or variables when this runs.
	 */
	private void configurePopup(final JTextArea jta) {
		try {
			if (bn.getParentNodes(node).size() > 0
					|| node.getExpressionVariables().getVariables().size() > 0) {
				setUpRightClickMenu();
				jta.addMouseListener(new PopupListener());
			}
		} catch (final Exception e) {
			e.printStackTrace(Environment.err());
		}
	}

	protected void visuallyConfigureTextField(final JTextField jtf) {
		jtf.setText("");
		jtf
				.setBorder(BorderFactory
						.createLineBorder(GenericDialogGC.borderColour));
		jtf.setOpaque(true);
		jtf.setFont(new Font("Dialog", Font.PLAIN, 12));
	}

	protected void visuallyConfigureLabel(final JLabel jtl) {
		jtl.setOpaque(true);
		jtl.setFont(new Font("Dialog", Font.PLAIN, 12));
	}

	/**
	 * An editable area is cleared and given two rows and a border. A read-only one gets the basic
	 * font and no border. Both get word wrapping, a white background and the parser's tab size.
	 */
	protected void visuallyConfigureTextArea(final JTextArea jta,
			final boolean editable) {
		if (!editable) {
			jta.setOpaque(false);
			jta.setEditable(false);
			jta.setFont(BASIC_FONT);
		} else {
			jta.setText("");
			jta
					.setBorder(BorderFactory
							.createLineBorder(GenericDialogGC.borderColour));
			jta.setOpaque(true);
			jta.setFont(new Font("Dialog", Font.PLAIN, 12));
			jta.setRows(2);

		}

		jta.setWrapStyleWord(true);
		jta.setBackground(Color.white);
		jta.setTabSize(ParseableTextArea.TAB_SIZE);
	}

	/**
	 * A fully specified function supplies both the type and the row text. Otherwise the node's
	 * first supported type is selected and the rows are left as they are. If several entries
	 * match, the last one wins; if none match, index 0 is used.
	 */
	public void configureGUIWithFunction(
			final ExtendedNodeFunction function) {
		currentConfiguredFunction = function;
		String functionType;
		if (function != null && function.isFullySpecified()) {
			functionType = function.getName();
			setParams(function);
		} else {
			functionType = node.getSupportedFunctionTypes()[0];
		}

		int selctionIndex = 0;
		for (int i = 0; i < formulaTypes.length; i++) {
			if (functionType.equals(formulaTypes[i]))
				selctionIndex = i;
		}
		jComboBoxFormulaName.setSelectedIndex(selctionIndex);
		setUpForCurrentParams();
	}

	/**
	 * Writes each stored parameter into the row with the same index. For continuous, non-ranked
	 * nodes, empty bound slots 2 and 3 are filled from the node's bounds. Ranked nodes always get
	 * 0 and 1. The filled values are also written back into the list obtained from the function.
	 */
	protected void setParams(final ExtendedNodeFunction currentFunction) {
		final List params = currentFunction.getParametersWithFormatting();
		for (int i = 0; i < params.size(); i++) {
			String s = (String) params.get(i);
			if (node instanceof ContinuousEN && !(node instanceof RankedEN)) {
				if (i == 2 && (s == null || s.length() < 1)) {
					final ContinuousEN cen = (ContinuousEN) node;
					s = String.valueOf(cen.getFirstBound());
					params.set(i, s);// set the value
				}
				if (i == 3 && (s == null || s.length() < 1)) {
					final ContinuousEN cen = (ContinuousEN) node;
					s = String.valueOf(cen.getLastBound());
					params.set(i, s);// set the value
				}
			}
			if (node instanceof RankedEN) {
				final RankedEN ren = (RankedEN) node;
				if (i == 2) {
					s = String.valueOf(0);
					params.set(i, s);
				} else if (i == 3) {
					s = String.valueOf(1);
					params.set(i, s);
				}
			}

			((JTextComponent) jTextAreaParams.get(i)).setText(s);
		}
	}

	protected void configureInstructionsTextArea(final JTextArea jta) {
		jta.setText(instructions);
		if (node instanceof BooleanEN
				|| node instanceof LabelledEN)
			jta.setText(instructionsForBooleanLabelled);
	}

	/**
	 * The menu item's name decides the action. A constant inserts its own text; a numeric id
	 * inserts that parent's connected node id. Both are inserted at the caret of the last
	 * right-clicked row, which is then re-wrapped and laid out again. A name that is not a number
	 * throws NumberFormatException, and that exception is how the weighted-function path is
	 * chosen.
	 */
	private void popUpMenuItemSelected(final ActionEvent e) {
		final JMenuItem jmi = (JMenuItem) e.getSource();
		String stringToInsert = "";
		try {

			if (jmi.getName().equals(VARIABLE_MENU_INDICATOR)) {
				stringToInsert = jmi.getText();
				if (rightClickedComponent != null
						&& rightClickedComponent instanceof ParseableTextArea) {
					final ParseableTextArea jta = (ParseableTextArea) rightClickedComponent;
					jta.getDocument().insertString(jta.getCaretPosition(),
							stringToInsert, null);
					// Ensures correct number of newlines is displayed
					jta.updateLineWrapping(stringToInsert);

					resizeContents();
				}
			} else {
				final int exBnId = Integer.parseInt(jmi.getName());
				final ExtendedNode selectedNode = bn
						.getExtendedNode(exBnId);
				stringToInsert = selectedNode.getConnNodeId();
				if (rightClickedComponent != null
						&& rightClickedComponent instanceof ParseableTextArea) {
					final ParseableTextArea jta = (ParseableTextArea) rightClickedComponent;
					jta.getDocument().insertString(jta.getCaretPosition(),
							stringToInsert, null);

					// Ensures correct number of newlines is displayed following the
					// string insertion
					jta.updateLineWrapping(stringToInsert);

					resizeContents();
				}

			}
		} catch (final NumberFormatException nfe) {
			// not a node id, so the item names a weighted function
			final String trueName = jmi.getName();
			try {
				final WeightedFunction f = Function
						.getDummyWeightedFunctionFromTrueName(trueName);
				final WeightElicitationDialogGC wed = new WeightElicitationDialogGC(
						f.getDisplayName(), trueName, f.getMinimumWeight(), f
								.getMaximumWeight(), bn
								.getParentNodes(node), f
								.hasWeightPerVariable(),
						Function.VARIANCE_MAP);
				String one = "";
				String two = "";
				if (jTextAreaParams.size() > 2) {

					one = TextHelper.removeNewLinesAndTabs(((JTextComponent) jTextAreaParams
							.get(0)).getText());

					two = TextHelper.removeNewLinesAndTabs(((JTextComponent) jTextAreaParams
							.get(1)).getText());

					wed.configureForFunction(one, two);
				}

				// The name map is scanned in order and the first entry found inside row 0 gives
				// the display name. Nothing is shown when row 0 already contains the chosen
				// function's true name.
				if (one.length() > 0 && one.indexOf(trueName) == -1) {
					final String[][] nameMap = WeightedFunction.WEIGHTED_FUNCTION_NAME_MAP;
					String displayName = "";
					for (int i = 0; i < nameMap.length; i++) {
						final String[] cur = nameMap[i];
						if (one.indexOf(cur[0]) != -1) {
							displayName = cur[1];
							break;
						}
					}
					if (displayName.length() != 0) {
						final JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
						jOptionHandler
								.showMessageDialog(
										null,
										"This expression is currently defined as a "
												+ displayName
												+ ".\n\nIf you inadvertantly selected "
												+ jmi.getText()
												+ " press 'Cancel' on the following window.",
										"Different Expression Type",
										JOptionPane.INFORMATION_MESSAGE);

					}
				}
				// The top-level component is cast to JFrame, so this path expects the panel to sit
				// in a frame. Any other owner ends in the printed exception below.
				final int hidden = wed
						.showModal((JFrame) GUIComponent
								.getTopLevelComponent(this));
				final String[] result = wed.getResult();
				if (hidden == WeightElicitationDialogGC.HIDDEN_VIA_OK) {
					if (TNormal.displayName.equals(getSelectedFormula()) || Normal.displayName.equals(getSelectedFormula())) {
						final ParseableTextArea jtfMean = (ParseableTextArea) jTextAreaParams
								.get(0);
						final ParseableTextArea jtfVariance = (ParseableTextArea) jTextAreaParams
								.get(1);
						jtfMean.clearAutoEnteredNewLines();
						jtfMean.setText(result[0]);
						jtfVariance.clearAutoEnteredNewLines();
						jtfVariance.setText(result[1]);
						resizeContents();
					} else
						throw new ExtendedBNException(
								"Weighted espressions can only be used with a Normal.");

				}
			} catch (final Exception ex) {
				ex.printStackTrace(Environment.err());
			}
		} catch (final Exception ebne) {
			ebne.printStackTrace(Environment.err());
		}
	}

	/**
	 * Relies on combo entry i matching formulaTypes[i]. With no selection the index is -1 and the
	 * lookup throws.
	 */
	public String getSelectedFormula() {
		final String selectedItem = formulaTypes[jComboBoxFormulaName
				.getSelectedIndex()];
		return selectedItem;
	}

	/**
	 * Any earlier dialog is disposed and replaced. Because the dialog is modal, show blocks until
	 * it closes. OK closes it only when getFunctionForPartitioned returns a function; Cancel and
	 * the window close button always close it without setting partitionedFunction.
	 */
	public void showModal(final JFrame sourceFrame) {
		if (parentFrame != null) {
			parentFrame.dispose();
		}
		final JDialog frame = new JDialog(sourceFrame);
		parentFrame = frame;
		displayingAsDialog = true;
		final JPanel buttonPanel = new JPanel();
		final JButton ok = new JButton("OK");
		final JButton cancel = new JButton("Cancel");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent arg0) {
				partitionedFunction = getFunctionForPartitioned();
				if (partitionedFunction != null) {
					destroy();
					parentFrame.dispose();
					displayingAsDialog = false;
				}
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent arg0) {
				destroy();
				parentFrame.dispose();
				displayingAsDialog = false;
			}
		});
		parentFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(final WindowEvent e) {
				destroy();
				parentFrame.dispose();
				displayingAsDialog = false;
			}
		});
		buttonPanel.add(ok);
		buttonPanel.add(cancel);
		parentFrame.getContentPane().add(this, BorderLayout.CENTER);
		parentFrame.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		parentFrame.setModal(true);
		// A fixed 490 x 450 dialog centred on the screen. On a 1920 x 1080 screen it is placed at
		// (715, 315).
		parentFrame.setSize(490, 450);
		final Dimension frameSize = parentFrame.getSize();
		final Dimension dimension = Toolkit.getDefaultToolkit()
				.getScreenSize();
		parentFrame.setLocation(
				(dimension.width - frameSize.width) / 2,
				(dimension.height - frameSize.height) / 2);
		parentFrame.setTitle("Expression Entry");
		parentFrame.show();
	}

	/**
	 * Builds a type 1 function from the trimmed text of the active rows without changing the node.
	 * If any row is incomplete or invalid, the user is warned and null is returned.
	 */
	private ExtendedNodeFunction getFunctionForPartitioned() {
		final String functionType = formulaTypes[jComboBoxFormulaName
				.getSelectedIndex()];
		final List functionParams = new ArrayList();

		boolean completeParameters = true;
		for (int i = 0; i < currentNumParams; i++) {
			final ParseableTextArea pta = (ParseableTextArea) jTextAreaParams
					.get(i);
			if (!pta.isComplete() || !pta.isValid()) {
				completeParameters = false;
				break;

			}
			functionParams.add(pta.getText().trim());

		}
		if (!completeParameters) {
			final JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
			jOptionHandler
					.showMessageDialog(
							this,
							"All parameters must be complete and correct before you can set the expression.",
							"Expression Error",
							JOptionPane.ERROR_MESSAGE);
			return null;
		}
		final ExtendedNodeFunction enf = new ExtendedNodeFunction(functionType,
				functionParams, 1);
		return enf;
	}

	public ExtendedNodeFunction getPartitionedFunction() {
		return partitionedFunction;
	}

	/**
	 * Shows the shared popup for a right-button press or release, and only over an enabled row. It
	 * records the row and gives it focus, so the insertion uses that row's caret.
	 */
	class PopupListener extends MouseAdapter {
		public void mousePressed(final MouseEvent e) {
			maybeShowPopup(e);
		}

		public void mouseReleased(final MouseEvent e) {
			maybeShowPopup(e);
		}

		private void maybeShowPopup(final MouseEvent e) {
			if (SwingUtilities.isRightMouseButton(e)
					&& e.getComponent().isEnabled()) {
				rightClickedComponent = e.getComponent();
				rightClickedComponent.requestFocus(); // ensure the text area has the focus
				final Component parent = popup.getParent();
				popup.show(rightClickedComponent, e.getX(), e.getY());
			}
		}
	}

	protected Object getSelectedFormulaName() {
		return jComboBoxFormulaName.getSelectedItem();
	}

	/**
	 * Returns the text of every row, active or not, without auto-entered line breaks. updateState
	 * uses this list to copy another panel's rows.
	 */
	protected List getCurrentParams() {
		final List params = new ArrayList();
		for (int i = 0; i < jTextAreaParams.size(); i++) {
			final String current = ((ParseableTextArea) jTextAreaParams
					.get(i)).getTextWithoutAutoEnteredNewLines();
			params.add(current);
		}
		return params;
	}

	/**
	 * Does nothing unless the node is continuous and Normal is one of its supported types. The
	 * defaults of mean 0 and variance 1000000 are written only if currentNumParams is 2 once the
	 * selection has been made.
	 */
	public void setNormalType() {
		if (node instanceof ContinuousEN) {

			// select the Normal expression with a default mean and variance
			final String functionType = Normal.displayName;
			int selctionIndex = -1;
			for (int i = 0; i < formulaTypes.length; i++) {
				if (functionType.equals(formulaTypes[i]))
					selctionIndex = i;
			}
			if (selctionIndex != -1) {
				jComboBoxFormulaName.setSelectedIndex(selctionIndex);
				if (currentNumParams == 2) {
					final javax.swing.text.JTextComponent mean = (JTextComponent) jTextAreaParams
							.get(0);
					final javax.swing.text.JTextComponent variance = (JTextComponent) jTextAreaParams
							.get(1);
					final ContinuousEN cen = (ContinuousEN) node;

					mean.setText(String.valueOf(0));
					variance.setText(String.valueOf(1000000));
				}
			}
		}
	}

	/**
	 * Copies another panel's selected combo item and, only when both panels have the same number
	 * of rows, every row's text by index.
	 */
	public void updateState(final EquationGC egc) {
		try {
			jComboBoxFormulaName.setSelectedItem(egc
					.getSelectedFormulaName());
			final List paramsText = egc.getCurrentParams();

			if (jTextAreaParams.size() == paramsText.size())
				for (int i = 0; i < jTextAreaParams.size(); i++) {
					final JTextArea jta = (JTextArea) jTextAreaParams
							.get(i);
					jta.setText((String) paramsText.get(i));
				}
		} catch (final Exception e) {
			e.printStackTrace(Environment.err());
		}
	}

	public void setPartitionedFunction(
			final ExtendedNodeFunction partitionedFunction) {
		this.partitionedFunction = partitionedFunction;
	}

	/**
	 * Pairs a function name with an icon. Both are mutable through setters, and the name starts as
	 * an empty string.
	 */
	private class FunctionImage {
		String functionName = "";
		ImageIcon picture = null;

		public FunctionImage(final String name, final ImageIcon image) {
			this.functionName = name;
			this.picture = image;
		}

		public String getFunctionName() {
			return functionName;
		}

		public void setFunctionName(final String functionName) {
			this.functionName = functionName;
		}

		public ImageIcon getPicture() {
			return picture;
		}

		public void setPicture(final ImageIcon picture) {
			this.picture = picture;
		}

	}
}
