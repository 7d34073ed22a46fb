/*
 * Collects four parameters for a set of interval states (start value, end value, interval width,
 * number of states) and has a StateSizeCalculator derive whichever one the user leaves blank. The
 * constructors seed the calculator with start and end values and then build the controls. Each key
 * release in a field runs checkEnabledFields; once exactly three fields hold text, it disables the
 * fourth and records that field's label text in item2autoCalculate. checkValues parses the filled
 * fields into the calculator, asks it to compute the recorded item, checks consistency and writes
 * all four values back. For integer nodes it may first offer to move one bound so the states come
 * out even. showModal builds the dialog that the OK and Cancel handlers dispose, and callers read
 * isOKselected, getStateSizeCalculator and getRemoveAllPreviousStates after it returns.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;

/**
 * Controls are placed at explicit coordinates by resizeContents, using helpers such as
 * getPanelWidth and getBottom that come from GUIComponent.
 */
public class StateCreationWizard extends GUIComponent {

	/**
	 * Both icons are loaded relative to this class; resizeContents also uses the pressed icon's
	 * size to lay out the checkbox row.
	 */
	static ImageIcon checkBoxIcon = new ImageIcon(StateCreationWizard.class
			.getResource("images/greySquare.jpg"));

	static ImageIcon selectedCheckBoxIcon = new ImageIcon(
			StateCreationWizard.class.getResource("images/pressedSquare.jpg"));

	private static String title = "State Creation Wizard";

	/**
	 * These strings become the label texts in jbInit, and checkEnabledFields copies label text
	 * into item2autoCalculate. checkValues then compares it against these same strings, so a
	 * label's text and its string here must stay equal.
	 */
	private static String startValue = "Start Value:  ";

	private static String endValue = "End Value:  ";

	private static String intervalSize = "Interval Width:  ";

	private static String noOfStates = "Number of States:  ";

	/**
	 * Stays null until showModal runs. Once set, it owns the message boxes and is disposed by the
	 * OK and Cancel handlers.
	 */
	JDialog parentFrame = null;

	JFormattedTextField jftf_startValue = null;

	JFormattedTextField jftf_endValue = null;

	JFormattedTextField jftf_intervalSize = null;

	JFormattedTextField jftf_noOfStates = null;

	JLabel jLabel_startValue = new JLabel();

	JLabel jLabel_endValue = new JLabel();

	JLabel jLabel_intervalSize = new JLabel();

	JLabel jLabel_noOfStates = new JLabel();

	JLabel jLabel_Title = new JLabel();

	JLabel jLabel_removePreviousStates = new JLabel();

	JCheckBox jCheckBox_removePreviousStates = new JCheckBox();

	JButton jButton_OK = new JButton("OK");

	JButton jButton_cancel = new JButton("Cancel");

	JLabel jlabelCheckValues = new JLabel("<html><u>Check values");

	JTextArea informationLabel = new JTextArea();

	/**
	 * Holds the four values the wizard edits. checkValues writes into it on every check, so it
	 * keeps the values from the most recent check whether or not the user later confirms.
	 */
	StateSizeCalculator stateSizeCalculator = null;

	/**
	 * Empty until three fields are filled. It is not cleared when the count drops below three, so
	 * a later check still computes the last item chosen.
	 */
	String item2autoCalculate = "";

	/**
	 * Set true only when OK is pressed and checkValues succeeds.
	 */
	boolean OKselected = false;

	/**
	 * Defaults to continuous. Only IntegerIntervalEN switches the fields to integer filtering and
	 * the values to truncated integer display.
	 */
	Class nodeType = ContinuousIntervalEN.class;

	/**
	 * The calculator receives a null node type, while this wizard keeps its ContinuousIntervalEN
	 * default.
	 */
	public StateCreationWizard(double startValue, double endValue) {
		stateSizeCalculator = new StateSizeCalculator(startValue, endValue,
				null);
		jbInit();
	}

	public StateCreationWizard(double startValue, double endValue,
			Class nodeType) {
		// Assigned before jbInit runs, because jbInit picks field filters and the display format
		// from nodeType. A null here would fail at the first nodeType.equals call.
		this.nodeType = nodeType;
		stateSizeCalculator = new StateSizeCalculator(startValue, endValue,
				nodeType);
		jbInit();
	}

	/**
	 * Configures every control, wires the listeners, adds the controls to this panel and fills the
	 * start and end fields from the calculator. The width and count fields start empty.
	 */
	private void jbInit() {

		// *** Set properties of each control *** //

		jLabel_Title.setText(title);
		jLabel_Title.setFont(new Font("Dialog", Font.BOLD, 14));

		jLabel_startValue.setText(startValue);
		jLabel_endValue.setText(endValue);
		jLabel_intervalSize.setText(intervalSize);
		jLabel_noOfStates.setText(noOfStates);
		jLabel_removePreviousStates.setText("Delete all previous states.");

		jCheckBox_removePreviousStates.setIcon(checkBoxIcon);
		jCheckBox_removePreviousStates.setSelectedIcon(selectedCheckBoxIcon);
		jCheckBox_removePreviousStates.setHorizontalAlignment(SwingConstants.CENTER);
		// Sizing the checkbox to its icon keeps the clickable area equal to the drawn square.
		jCheckBox_removePreviousStates.setSize(selectedCheckBoxIcon.getIconWidth(),
				selectedCheckBoxIcon.getIconHeight());

		jButton_cancel.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(ActionEvent e) {
				jbutton_cancel_actionPerformed(e);
			}

		});

		Font f = new Font("Dialog", Font.PLAIN, 11);
		jlabelCheckValues.setOpaque(false);
		jlabelCheckValues.setFont(f);
		jlabelCheckValues.setForeground(Color.blue);
		this.add(jlabelCheckValues);

		// One adapter serves the "Check values" link. Hovering switches the window cursor to a
		// hand, and clicking runs checkValues without closing the dialog.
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
		jlabelCheckValues.addMouseListener(ml);

		jButton_OK.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(ActionEvent e) {
				jbutton_OK_actionPerformed(e);
			}

		});

		// For the three value fields, integer nodes pass false as the third filter argument where
		// continuous nodes pass true. The state count field gets false for both arguments
		// regardless of node type.
		if (nodeType.equals(IntegerIntervalEN.class)) {

			jftf_startValue = new JFormattedTextField();
			filterTextFieldNumerically(jftf_startValue, true, false);

			jftf_endValue = new JFormattedTextField();
			filterTextFieldNumerically(jftf_endValue, true, false);

			jftf_intervalSize = new JFormattedTextField();
			filterTextFieldNumerically(jftf_intervalSize, false, false);

		} else {

			jftf_startValue = new JFormattedTextField();
			filterTextFieldNumerically(jftf_startValue, true, true);

			jftf_endValue = new JFormattedTextField();
			filterTextFieldNumerically(jftf_endValue, true, true);

			jftf_intervalSize = new JFormattedTextField();
			filterTextFieldNumerically(jftf_intervalSize, false, true);

		}

		jftf_noOfStates = new JFormattedTextField();
		filterTextFieldNumerically(jftf_noOfStates, false, false);

		// With COMMIT, text the formatter rejects stays in the field on focus loss instead of
		// reverting. checkValues reads getText, so it sees exactly what was typed.
		jftf_startValue.setFocusLostBehavior(JFormattedTextField.COMMIT);
		jftf_endValue.setFocusLostBehavior(JFormattedTextField.COMMIT);
		jftf_intervalSize.setFocusLostBehavior(JFormattedTextField.COMMIT);
		jftf_noOfStates.setFocusLostBehavior(JFormattedTextField.COMMIT);

		// keyReleased is used rather than keyTyped so the field's text already includes the new
		// character when the filled fields are counted.
		jftf_startValue.addKeyListener(new java.awt.event.KeyListener() {

			public void keyPressed(java.awt.event.KeyEvent e) {
			}

			public void keyReleased(java.awt.event.KeyEvent e) {
				checkEnabledFields();
			}

			public void keyTyped(java.awt.event.KeyEvent e) {
			}

		});
		jftf_endValue.addKeyListener(new java.awt.event.KeyListener() {

			public void keyPressed(java.awt.event.KeyEvent e) {
			}

			public void keyReleased(java.awt.event.KeyEvent e) {
				checkEnabledFields();
			}

			public void keyTyped(java.awt.event.KeyEvent e) {
			}

		});
		jftf_intervalSize.addKeyListener(new java.awt.event.KeyListener() {

			public void keyPressed(java.awt.event.KeyEvent e) {
			}

			public void keyReleased(java.awt.event.KeyEvent e) {
				checkEnabledFields();
			}

			public void keyTyped(java.awt.event.KeyEvent e) {
			}

		});
		jftf_noOfStates.addKeyListener(new java.awt.event.KeyListener() {

			public void keyPressed(java.awt.event.KeyEvent e) {
			}

			public void keyReleased(java.awt.event.KeyEvent e) {
				checkEnabledFields();
			}

			public void keyTyped(java.awt.event.KeyEvent e) {
			}

		});

		// A non-editable, transparent JTextArea acts as a two-line label, since its text contains
		// a line break.
		informationLabel
				.setText("Using three of the fields below, select the values which you would \nlike the state ranges to be calculated upon.");
		informationLabel.setFont(new Font("Dialog", Font.PLAIN, 11));
		informationLabel.setEditable(false);
		informationLabel.setOpaque(false);

		// *** Add the controls to the main panel *** //

		this.add(jLabel_Title);
		this.add(jLabel_startValue);
		this.add(jLabel_endValue);
		this.add(jLabel_intervalSize);
		this.add(jLabel_noOfStates);
		this.add(jftf_startValue);
		this.add(jftf_endValue);
		this.add(jftf_intervalSize);
		this.add(jftf_noOfStates);
		this.add(jButton_OK);
		this.add(jButton_cancel);
		this.add(jlabelCheckValues);
		this.add(informationLabel);
		this.add(jLabel_removePreviousStates);
		this.add(jCheckBox_removePreviousStates);

		// Put values into accordingly formatted fields
		if (nodeType.equals(IntegerIntervalEN.class)) {

			// An integer node shows the seeded bounds truncated, so a start of 2.9 appears as "2".
			// The calculator still keeps 2.9 until checkValues parses the field back.
			jftf_startValue.setText(convertToIntString(stateSizeCalculator
					.getStartValue()));
			jftf_endValue.setText(convertToIntString(stateSizeCalculator
					.getEndValue()));

		} else {

			jftf_startValue.setText(String.valueOf(stateSizeCalculator
					.getStartValue()));
			jftf_endValue.setText(String.valueOf(stateSizeCalculator
					.getEndValue()));

		}

	}

	/**
	 * On failure, checkValues has already shown an error box, and the dialog stays open for
	 * correction.
	 */
	protected void jbutton_OK_actionPerformed(ActionEvent e) {
		if (checkValues()) {
			OKselected = true;
			parentFrame.dispose();
		} else
			OKselected = false;
	}

	private void jLabel_mouseEntered(MouseEvent e) {
		// The cursor is set on the top-level window rather than the label, so it applies wherever
		// the mouse is within that window.
		getTopLevelAncestor().setCursor(
				Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	private void jLabel_mouseExited(MouseEvent e) {
		getTopLevelAncestor().setCursor(
				Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	private void jLabel_mouseClicked(MouseEvent e) {

		JLabel label = (JLabel) e.getSource();
		// The listener is attached only to jlabelCheckValues, so this test always holds for clicks
		// routed here.
		if ((label == jlabelCheckValues)) {
			checkValues();
		}
	}

	/**
	 * Returns true when the values are consistent and have been written back to the fields, and
	 * false after showing an error box. Blank fields are skipped, so the calculator keeps its
	 * earlier value for them.
	 */
	private boolean checkValues() {

		// Check validity and set fields in state wizard

		try {

			String doubleStartValue = jftf_startValue.getText();
			String doubleEndValue = jftf_endValue.getText();
			String doubleIntervalSize = jftf_intervalSize.getText();
			String intNumbOfStates = jftf_noOfStates.getText();

			if (!doubleStartValue.equalsIgnoreCase(""))
				stateSizeCalculator.setStartValue(Double
						.parseDouble(jftf_startValue.getText()));
			if (!doubleEndValue.equalsIgnoreCase(""))
				stateSizeCalculator.setEndValue(Double
						.parseDouble(jftf_endValue.getText()));
			if (!doubleIntervalSize.equalsIgnoreCase(""))
				stateSizeCalculator.setIntervalSize(Double
						.parseDouble(jftf_intervalSize.getText()));
			if (!intNumbOfStates.equalsIgnoreCase(""))
				stateSizeCalculator.setNumbOfStates(Integer
						.parseInt(jftf_noOfStates.getText()));

			// The comparison is against the static label strings. When item2autoCalculate is still
			// empty, nothing is derived and only consistency is checked.
			if (item2autoCalculate.equalsIgnoreCase(startValue))
				stateSizeCalculator
						.autoCalculate(StateSizeCalculator.AUTO_CALC_START_VALUE);
			else if (item2autoCalculate.equalsIgnoreCase(endValue))
				stateSizeCalculator
						.autoCalculate(StateSizeCalculator.AUTO_CALC_END_VALUE);
			else if (item2autoCalculate.equalsIgnoreCase(intervalSize))
				stateSizeCalculator
						.autoCalculate(StateSizeCalculator.AUTO_CALC_INTERVAL_SIZE);
			else if (item2autoCalculate.equalsIgnoreCase(noOfStates))
				stateSizeCalculator
						.autoCalculate(StateSizeCalculator.AUTO_CALC_NO_OF_STATES);

			// check consistency of values
			if (stateSizeCalculator.checkConsistency()) {

				if (nodeType.equals(IntegerIntervalEN.class)) {

					// Check if the interval size can be evenly fitted in for
					// integer values
					// (assuming that if user wants odd size final interval they
					// will use
					// lower/upper bounds to specify this).
					if (item2autoCalculate.equalsIgnoreCase(noOfStates)
							|| item2autoCalculate.equalsIgnoreCase(intervalSize)) {

						// testStart is the lower bound that lets count states of the given width
						// end exactly at the inclusive end value. Example: end 10, width 3, 3
						// states gives 10 - 9 + 1 = 2, for the states 2-4, 5-7 and 8-10. testEnd
						// is the mirror case: start 0 gives 0 + 9 - 1 = 8.
						double testStart = stateSizeCalculator.getEndValue()
								- stateSizeCalculator.getIntervalSize()
								* stateSizeCalculator.getNumbOfStates() + 1;
						double testEnd = stateSizeCalculator.getStartValue()
								+ stateSizeCalculator.getIntervalSize()
								* stateSizeCalculator.getNumbOfStates() - 1;

						// Check the lower bound (assuming that the upper bound
						// is fine)
						if (new Double(testStart).intValue() != new Double(
								stateSizeCalculator.getStartValue()).intValue()) {

							int intTestStart = new Double(testStart).intValue();

							int answer = JOptionPane
									.showConfirmDialog(
											parentFrame,
											"The specified values will result in the final state having more mass"
													+ "\nthan the others. This is allowed but if you require the states to be"
													+ "\nevenly spread you need to use a Lower Bound value of "
													+ intTestStart
													+ ". \n\n"
													+ "Do you want the Lower Bound to be set to "
													+ intTestStart + "?",
											"Uneven states.",
											JOptionPane.YES_NO_OPTION);

							// Answering No or closing the box leaves the start unchanged, and the
							// values are still accepted.
							if (answer == JOptionPane.YES_OPTION)
								stateSizeCalculator
										.setStartValue(new Double(intTestStart));

						} else if (new Double(testEnd).intValue() != new Double(
								stateSizeCalculator.getEndValue()).intValue()) {

							// Check the upper bound (assuming that the lower
							// bound is fine)
							int intTestEnd = new Double(testEnd).intValue();

							int answer = JOptionPane
									.showConfirmDialog(
											parentFrame,
											"The specified values will result in the final state having more mass"
													+ "\nthan the others. This is allowed but if you require the states to be"
													+ "\nevenly spread you need to use a Upper Bound value of "
													+ intTestEnd
													+ ". \n\n"
													+ "Do you want the Upper Bound to be set to "
													+ intTestEnd + "?",
											"Uneven states.",
											JOptionPane.YES_NO_OPTION);

							// With start 0, width 3, 3 states and end 10, intTestEnd is 8. Yes
							// moves the end to 8 so each state covers three integers.
							if (answer == JOptionPane.YES_OPTION)
								stateSizeCalculator
										.setEndValue(new Double(intTestEnd));

						}
					}

					// convert every value to int before putting back into
					// strings.
					jftf_startValue
							.setText(convertToIntString(stateSizeCalculator
									.getStartValue()));
					jftf_endValue.setText(convertToIntString(stateSizeCalculator
							.getEndValue()));
					// The width is shown truncated, so 2.5 appears as "2" while the calculator
					// keeps 2.5. A later check re-parses the shown text.
					jftf_intervalSize
							.setText(convertToIntString(stateSizeCalculator
									.getIntervalSize()));
					jftf_noOfStates.setText(String
							.valueOf(stateSizeCalculator.getNumbOfStates()));

				} else {

					// don't round values to ints for continous intervals
					jftf_startValue.setText(String
							.valueOf(stateSizeCalculator.getStartValue()));
					jftf_endValue.setText(String.valueOf(stateSizeCalculator
							.getEndValue()));
					jftf_intervalSize.setText(String
							.valueOf(stateSizeCalculator.getIntervalSize()));
					jftf_noOfStates.setText(String
							.valueOf(stateSizeCalculator.getNumbOfStates()));

				}
				// Reached even when the user declined a suggested bound.
				return true;
			} else {
				// The calculator judged the values inconsistent. Returning false keeps OKselected
				// false and the dialog open.
				javax.swing.JOptionPane
						.showMessageDialog(
								parentFrame,
								"Inconsistent information has been provided."
										+ "\nIt may be possible that for a given start and end value, the required interval width or number of states is impossible."
										+ "\nPlease enter some sensible values.",
								"Impossible states requested",
								JOptionPane.ERROR_MESSAGE);
				return false;
			}
		} catch (IncorrectStateInformationException isie) {
			// Shows the calculator's own message for a failure it raised while setting or deriving
			// values.
			JOptionPane.showMessageDialog(parentFrame, isie.getMessage(),
					"Impossible states requested", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	protected void jbutton_cancel_actionPerformed(ActionEvent e) {
		// The calculator may already hold values from earlier "Check values" clicks, so callers
		// must rely on this flag rather than on the calculator's contents.
		OKselected = false;
		destroy();
		parentFrame.dispose();
	}

	private String convertToIntString(double d) {
		// intValue truncates toward zero, so -2.7 becomes "-2". Values outside the int range
		// saturate at Integer.MIN_VALUE or Integer.MAX_VALUE.
		return String.valueOf(new Double(d).intValue());
	}

	/**
	 * Counts the non-blank fields and, when exactly three are filled, locks the blank one and
	 * makes it the auto-calculated item. Example: with start, end and count filled, the width
	 * field is disabled and item2autoCalculate becomes "Interval Width:  ".
	 */
	private void checkEnabledFields() {

		boolean start = true;
		boolean end = true;
		boolean interval = true;
		boolean states = true;
		int noWithText = 0;

		// see which have yet to be set
		if (jftf_startValue.getText() == null
				|| jftf_startValue.getText().equalsIgnoreCase("")) {
			start = false;
			jftf_startValue.setText("");
		}
		if (jftf_endValue.getText() == null
				|| jftf_endValue.getText().equalsIgnoreCase("")) {
			end = false;
			jftf_endValue.setText("");
		}
		if (jftf_intervalSize.getText() == null
				|| jftf_intervalSize.getText().equalsIgnoreCase("")) {
			interval = false;
			jftf_intervalSize.setText("");
		}
		if (jftf_noOfStates.getText() == null
				|| jftf_noOfStates.getText().equalsIgnoreCase("")) {
			states = false;
			jftf_noOfStates.setText("");
		}

		if (start)
			noWithText++;
		if (end)
			noWithText++;
		if (interval)
			noWithText++;
		if (states)
			noWithText++;

		// With zero to two fields filled, every field is editable again, but item2autoCalculate
		// keeps its previous target.
		if (noWithText == 1 || noWithText == 2 || noWithText == 0) {
			jftf_startValue.setEnabled(true);
			jftf_endValue.setEnabled(true);
			jftf_intervalSize.setEnabled(true);
			jftf_noOfStates.setEnabled(true);
			jftf_startValue.setEditable(true);
			jftf_endValue.setEditable(true);
			jftf_intervalSize.setEditable(true);
			jftf_noOfStates.setEditable(true);
		} else if (start && end && interval && !states) {
			jftf_startValue.setEnabled(true);
			jftf_endValue.setEnabled(true);
			jftf_intervalSize.setEnabled(true);
			jftf_noOfStates.setEnabled(false);
			jftf_startValue.setEditable(true);
			jftf_endValue.setEditable(true);
			jftf_intervalSize.setEditable(true);
			jftf_noOfStates.setEditable(false);
			item2autoCalculate = jLabel_noOfStates.getText();
		} else if (start && end && !interval && states) {
			jftf_startValue.setEnabled(true);
			jftf_endValue.setEnabled(true);
			jftf_intervalSize.setEnabled(false);
			jftf_noOfStates.setEnabled(true);
			jftf_startValue.setEditable(true);
			jftf_endValue.setEditable(true);
			jftf_intervalSize.setEditable(false);
			jftf_noOfStates.setEditable(true);
			item2autoCalculate = jLabel_intervalSize.getText();
		} else if (start && !end && interval && states) {
			jftf_startValue.setEnabled(true);
			jftf_endValue.setEnabled(false);
			jftf_intervalSize.setEnabled(true);
			jftf_noOfStates.setEnabled(true);
			jftf_startValue.setEditable(true);
			jftf_endValue.setEditable(false);
			jftf_intervalSize.setEditable(true);
			jftf_noOfStates.setEditable(true);
			item2autoCalculate = jLabel_endValue.getText();
		} else if (!start && end && interval && states) {
			jftf_startValue.setEnabled(false);
			jftf_endValue.setEnabled(true);
			jftf_intervalSize.setEnabled(true);
			jftf_noOfStates.setEnabled(true);
			jftf_startValue.setEditable(false);
			jftf_endValue.setEditable(true);
			jftf_intervalSize.setEditable(true);
			jftf_noOfStates.setEditable(true);
			item2autoCalculate = jLabel_startValue.getText();
		}
	}

	/**
	 * Any previous dialog is disposed, and this panel is placed in a new modal 350x400 dialog
	 * centred on screen. On a 1920x1080 screen it sits at (785, 340). The show call blocks until
	 * OK or Cancel disposes the dialog.
	 */
	public void showModal(JFrame sourceFrame) {

		final int INFO_WINDOW_WIDTH = 350;
		final int INFO_WINDOW_HEIGHT = 400;

		if (parentFrame != null)
			parentFrame.dispose();
		final JDialog frame = new JDialog(sourceFrame);
		frame.getContentPane().add(this);
		parentFrame = frame;
		parentFrame.setModal(true);
		parentFrame.setSize(INFO_WINDOW_WIDTH, INFO_WINDOW_HEIGHT);
		final Dimension frameSize = parentFrame.getSize();
		final Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
		parentFrame.setLocation((dimension.width - frameSize.width) / 2,
				(dimension.height - frameSize.height) / 2);
		parentFrame.setTitle("State Creation Wizard");
		parentFrame.show();

	}

	public void resizeContents() {

		// Layout runs only when preResizeCodeProcessing returns true. Rows are stacked top-down,
		// each placed OFFSET below the bottom of the previous row.
		if (preResizeCodeProcessing()) {

			final int OFFSET = 10;

			final int PANEL_WIDTH = this.getPanelWidth();
			// For a panel width of 350, labels get (350 - 20) / 2 = 165 pixels and numeric fields
			// get 330 / 3 = 110.
			final int TEXT_FIELD_WIDTH = (PANEL_WIDTH - (2 * OFFSET)) / 2;
			final int NUMERIC_FIELD_WIDTH = (PANEL_WIDTH - (2 * OFFSET)) / 3;
			final int TEXT_FIELD_HEIGHT = 20;
			int yPos = OFFSET;

			jLabel_Title.reshape(OFFSET, yPos, PANEL_WIDTH - (2 * OFFSET), 40);
			yPos = getBottom(jLabel_Title) + OFFSET;
			informationLabel.reshape(OFFSET, yPos, PANEL_WIDTH - (2 * OFFSET),
					40);
			yPos = getBottom(informationLabel) + OFFSET;
			jCheckBox_removePreviousStates.reshape(OFFSET, yPos,
					selectedCheckBoxIcon.getIconWidth(),
					selectedCheckBoxIcon.getIconHeight());
			jLabel_removePreviousStates.reshape(OFFSET
					+ selectedCheckBoxIcon.getIconWidth() + OFFSET / 2, yPos, 150,
					selectedCheckBoxIcon.getIconHeight());
			yPos = getBottom(jLabel_removePreviousStates) + OFFSET;
			// The numeric fields start at a fixed x of 130, regardless of the panel width.
			int xPos = 130;
			jLabel_startValue.reshape(OFFSET, yPos, TEXT_FIELD_WIDTH,
					TEXT_FIELD_HEIGHT);
			jftf_startValue.reshape(xPos, yPos, NUMERIC_FIELD_WIDTH,
					TEXT_FIELD_HEIGHT);

			yPos = getBottom(jLabel_startValue) + OFFSET;
			jLabel_endValue.reshape(OFFSET, yPos, TEXT_FIELD_WIDTH,
					TEXT_FIELD_HEIGHT);
			jftf_endValue.reshape(xPos, yPos, NUMERIC_FIELD_WIDTH,
					TEXT_FIELD_HEIGHT);

			yPos = getBottom(jLabel_endValue) + OFFSET;
			jLabel_intervalSize.reshape(OFFSET, yPos, TEXT_FIELD_WIDTH,
					TEXT_FIELD_HEIGHT);
			jftf_intervalSize.reshape(xPos, yPos, NUMERIC_FIELD_WIDTH,
					TEXT_FIELD_HEIGHT);

			yPos = getBottom(jLabel_intervalSize) + OFFSET;
			jLabel_noOfStates.reshape(OFFSET, yPos, TEXT_FIELD_WIDTH,
					TEXT_FIELD_HEIGHT);
			jftf_noOfStates.reshape(xPos, yPos, NUMERIC_FIELD_WIDTH,
					TEXT_FIELD_HEIGHT);

			yPos = getBottom(jLabel_noOfStates) + OFFSET;
			jlabelCheckValues.reshape(xPos, yPos, 110, 25);

			yPos = getBottom(jlabelCheckValues) + OFFSET + 30;

			// The two 100-pixel buttons sit on either side of the centre line with a 5-pixel gap
			// each. At a width of 350, OK starts at 70 and Cancel at 180.
			jButton_OK.reshape((PANEL_WIDTH / 2) - 100 - OFFSET / 2, yPos, 100,
					30);
			jButton_cancel.reshape((PANEL_WIDTH / 2) + (OFFSET / 2), yPos, 100,
					30);

		}
	}

	/**
	 * Meaningful once showModal has returned.
	 */
	public boolean isOKselected() {
		return OKselected;
	}

	/**
	 * Returns the same calculator instance the wizard updated, holding its most recently checked
	 * values.
	 */
	public StateSizeCalculator getStateSizeCalculator() {
		return stateSizeCalculator;
	}

	/**
	 * Reads the checkbox directly, so it reflects the state the checkbox was left in when the
	 * dialog closed.
	 */
	public boolean getRemoveAllPreviousStates() {
		return jCheckBox_removePreviousStates.isSelected();
	}

}
