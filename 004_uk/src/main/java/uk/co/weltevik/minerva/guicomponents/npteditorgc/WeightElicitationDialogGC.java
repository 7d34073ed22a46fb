package uk.co.weltevik.minerva.guicomponents.npteditorgc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.NumberFormatter;

import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogPluginGC;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;

/**
 * Gives an interface for specifying weights for some custom functions.
 * 
 */
public class WeightElicitationDialogGC extends GUIComponent {

	/**
	 * The main frame
	 */
	JDialog parentFrame = new JDialog();

	/**
	 * General layout manager
	 */
	BorderLayout bl1 = new BorderLayout();

	/**
	 * General layout manager
	 */
	BorderLayout bl2 = new BorderLayout();

	/**
	 * Panel holding the title, the certainty slider and the weight fields at the top of the dialog.
	 */
	JPanel contentsPanel = new JPanel();

	/**
	 * Panel holding the buttons for the dialog
	 */
	JPanel buttonBar = new JPanel();

	/**
	 * Panel holding the check boxes, labels etc. for each parent.
	 */
	JPanel variblePanel = new JPanel();

	/**
	 * JScrollPane holding variblePanel.
	 */
	JScrollPane variablePanelScrollPane;

	/**
	 * OK Button accepts the entered weights.
	 */
	JButton jButtonOK = new JButton("OK");

	/**
	 * Cancel Button cancels out of the dialog.
	 */
	JButton jButtonCancel = new JButton("Cancel");

	/**
	 * The icon that is used to represent the unselected state of the JCheckBoxes.
	 */
	static ImageIcon checkBoxIcon = new ImageIcon(GenericDialogPluginGC.class.getResource("images/greySquare.jpg"));

	/**
	 * The icon that is used to represent the selected state of the JCheckBoxes.
	 */
	static ImageIcon selectedCheckBoxIcon = new ImageIcon(GenericDialogPluginGC.class.getResource("images/pressedSquare.jpg"));

	/**
	 * Number format used by the text fields.
	 */
	DecimalFormat df = new DecimalFormat("####0.0###########");

	/**
	 * Field formatter used by the text fields.
	 */
	NumberFormatter nfd = new NumberFormatter(df);

	/**
	 * The number of pixels between items.
	 */
	static int buffer = 5;

	/**
	 * The number of pixels between the left of variblePanel and the left of gui items.
	 */
	static int leftmargin = 15;

	/**
	 * The height of each row of components.
	 */
	static int toggleButtonSize = selectedCheckBoxIcon.getIconWidth() + 5;

	/**
	 * The default height of the variable name JLabels.
	 */
	static int textHeight = 20;
	/**
	 * The number of decimal places we round the Weight calculations to.
	 */
	public static int NO_OF_DECIMAL_PLACES = 1;

	/**
	 * The display name of the function .
	 */
	private String displayName = "";
	/**
	 * The name of the function.
	 */
	private String functionName = "";

	/**
	 * The minimum allowed weight.
	 */
	int minVal = 0;

	/**
	 * The maximum allowed weight.
	 */
	int maxVal = 0;

	/**
	 * The parents of the selected child Variable to use.
	 */

	List parents = new ArrayList();

	/**
	 * Whether each parent has its own weight slider.
	 */
	boolean sliderPerVar = true;

	/**
	 * Two rows of equal length: row 0 holds the certainty slider positions and row 1 holds the
	 * variance value for each position.
	 */
	double[][] varience;

	/**
	 * Holds the display features corrisponding to each row in the scrollable area.
	 */
	List displayObjects = new ArrayList();

	/**
	 * The result from the dialog: the function string and the variance.
	 */
	private String[] result = new String[2];

	/**
	 * The border colour for the GC.
	 */
	public static final Color borderColour = Color.gray;

	/**
	 * The title stating what its for.
	 */
	private JLabel jLabelTitle = new JLabel("Weight Elicitation");

	/**
	 * The instruction label.
	 */
	private JLabel jLabelInst = new JLabel("Please select the required parents:");

	/**
	 * Tells us if "OK" or "Cancel" has been selected.
	 */
	private int hiddenVia;

	/**
	 * The constant representing "OK".
	 */
	public static int HIDDEN_VIA_OK = 0;

	/**
	 * The constant representing "Cancel".
	 */
	public static int HIDDEN_VIA_CANCEL = 1;
	/**
	 * Multiplier converting weights to slider values.
	 */
	private int decimalPlaceMultiplier = 1;

	/**
	 * Constructor - initiates the panel.
	 */
	public WeightElicitationDialogGC(String displayName, String functionName, int minVal, int maxVal, List parents, boolean sliderPerVar,
			double[][] variance) {
		this.displayName = displayName;
		this.functionName = functionName;
		this.minVal = minVal;
		this.maxVal = maxVal;
		this.parents = parents;
		this.sliderPerVar = sliderPerVar;
		// The array is used by reference and must have at least two rows, each non-empty, before
		// jbInit runs.
		varience = variance;
		// The dialog counts as cancelled until OK passes validation.
		hiddenVia = HIDDEN_VIA_CANCEL;
		jbInit();
	}

	/**
	 * Initialise the panel.
	 */
	void jbInit() {
		// set name
		setName(displayName);
		if (NO_OF_DECIMAL_PLACES > 0) {
			// With one decimal place the multiplier is 10. At zero it stays 1, so slider values
			// equal the weights.
			decimalPlaceMultiplier = (int) Math.pow(10, NO_OF_DECIMAL_PLACES);
		}
		// add the main panels and set up the variablePanelScrollPane
		variablePanelScrollPane = new JScrollPane(variblePanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		variablePanelScrollPane.setOpaque(true);
		variablePanelScrollPane.getViewport().setOpaque(true);
		variablePanelScrollPane.setForeground(Color.blue);

		getBackgroundComponent().setOpaque(true);

		add(contentsPanel);
		contentsPanel.setLayout(null);
		add(variablePanelScrollPane);
		variblePanel.setLayout(null);
		add(buttonBar);
		buttonBar.setLayout(null);
		buttonBar.add(jButtonOK);
		jButtonOK.reshape(0, 0, 30, 30);

		buttonBar.add(jButtonCancel);
		jButtonCancel.reshape(40, 0, 30, 30);

		contentsPanel.reshape(0, 0, 290, 100);
		variablePanelScrollPane.reshape(0, 100, 290, 200);
		buttonBar.reshape(0, 300, 290, 50);

		// add functionality for buttons
		jButtonOK.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				oKButton_Pressed(e);
			}
		});
		jButtonCancel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				cancelButton_Pressed(e);
			}
		});

		// field/panel dimensions and positions
		int checkBoxWidth = 20;
		int labelWidth = 150;
		int textWidth = 60;
		int sliderWidth = 120;
		int nexttop = 2;
		int buffer = 5;
		contentsPanel.add(jLabelTitle);
		jLabelTitle.setFont(new Font("Dialog", Font.BOLD, 12));
		jLabelTitle.reshape(leftmargin, nexttop, 100, 2 * toggleButtonSize);
		nexttop = nexttop + 2 * toggleButtonSize + buffer;

		// create the fields for selecting the variance
		int left = leftmargin;
		JLabel varjl = new JLabel("Certainty");
		varjl.reshape(left, nexttop, 65, toggleButtonSize);
		contentsPanel.add(varjl);

		left = left + 65 + buffer;

		// Row 0 of varience must be sorted ascending. Its first and last entries become the slider
		// bounds, and the slider starts at the first entry.
		double[] sliderVals = varience[0];
		JSlider varjs = new JSlider((int) sliderVals[0], (int) sliderVals[sliderVals.length - 1], (int) sliderVals[0]);
		varjs.setMajorTickSpacing(sliderVals.length);
		varjs.setMinorTickSpacing(1);
		varjs.setPaintTicks(true);
		varjs.setPaintLabels(true);

		varjs.reshape(left, nexttop, sliderWidth, toggleButtonSize);
		contentsPanel.add(varjs);

		left = left + sliderWidth + buffer * 4;

		JLabel varjl2 = new JLabel("Uncertainty");
		varjl2.reshape(left, nexttop, 90, toggleButtonSize);
		contentsPanel.add(varjl2);

		left = left + 90 + buffer;

		JFormattedTextField varjtf = new JFormattedTextField(nfd);
		varjtf.reshape(left, nexttop, textWidth, toggleButtonSize);
		// The text shows minVal now, but it is overwritten from the slider when the DisplayObject
		// is built.
		varjtf.setText(String.valueOf(minVal));
		contentsPanel.add(varjtf);

		DisplayObject vardisOb = new DisplayObject(this, DisplayObject.DISPLAY_TYPE_VARIANCE, varjl, varjs, varjtf, varjl2);
		displayObjects.add(vardisOb);
		nexttop = nexttop + toggleButtonSize + buffer;

		// create fields if there is to be one per line
		if (sliderPerVar) {
			contentsPanel.add(jLabelInst);
			jLabelInst.setFont(new Font("Dialog", Font.PLAIN, 12));
			jLabelInst.reshape(leftmargin, nexttop, 200, toggleButtonSize);
			// Parent rows are placed in variblePanel, which has its own coordinates, so the row
			// position starts again near its top.
			nexttop = 2;

			// create fields for selecting the parents for each of the weights
			for (int i = 0; i < parents.size(); i++) {
				ExtendedNode exn = (ExtendedNode) parents.get(i);
				int currentLeft = leftmargin;

				JCheckBox jcb = new JCheckBox();
				jcb.setSelectedIcon(selectedCheckBoxIcon);
				jcb.setIcon(checkBoxIcon);
				// The name stores the row's index into parents; oKButton_Pressed reads it back
				// with Integer.valueOf.
				jcb.setName(String.valueOf(i));
				jcb.reshape(currentLeft, nexttop, checkBoxWidth, toggleButtonSize);
				variblePanel.add(jcb);
				currentLeft = currentLeft + checkBoxWidth + buffer;

				JLabel jl = new JLabel(exn.getName().getShortDescription());
				jl.reshape(currentLeft, nexttop, labelWidth, toggleButtonSize);
				variblePanel.add(jl);

				currentLeft = currentLeft + labelWidth + buffer;

				// The slider range is the weight range scaled by decimalPlaceMultiplier. With 0..5
				// and one decimal place it runs 0..50.
				JSlider js = new JSlider((minVal * decimalPlaceMultiplier), (maxVal * decimalPlaceMultiplier), (minVal * decimalPlaceMultiplier));
				js.setMajorTickSpacing(1);
				js.reshape(currentLeft, nexttop, sliderWidth, toggleButtonSize);
				variblePanel.add(js);
				currentLeft = currentLeft + sliderWidth + buffer;

				JFormattedTextField jtf = new JFormattedTextField(nfd);
				jtf.reshape(currentLeft, nexttop, textWidth, toggleButtonSize);
				jtf.setText(String.valueOf(minVal));
				variblePanel.add(jtf);

				// The row only exists in displayObjects; OK and configureForFunction find it by
				// its type.
				DisplayObject disOb = new DisplayObject(this, DisplayObject.DISPLAY_TYPE_All, jcb, jl, js, jtf, exn);
				displayObjects.add(disOb);

				nexttop = nexttop + toggleButtonSize + buffer;

			}
		}
		// create fields if they is to be only one field for the set
		else {
			// The min and max rows go in the top panel, below the certainty row. The parent rows
			// below carry only check boxes, and all selected parents share the single min/max
			// pair.
			int currentLeft = leftmargin;
			JLabel jlMin = new JLabel("Minimum Weight");
			jlMin.reshape(currentLeft, nexttop, 85, toggleButtonSize);
			contentsPanel.add(jlMin);
			currentLeft = currentLeft + 85 + buffer;
			JSlider jsMin = new JSlider((minVal * decimalPlaceMultiplier), (maxVal * decimalPlaceMultiplier),
					(minVal * decimalPlaceMultiplier));
			jsMin.setMajorTickSpacing(1);
			jsMin.reshape(currentLeft, nexttop, sliderWidth, toggleButtonSize);
			contentsPanel.add(jsMin);
			currentLeft = currentLeft + sliderWidth + buffer;
			JFormattedTextField jtfMin = new JFormattedTextField(nfd);
			jtfMin.reshape(currentLeft, nexttop, textWidth, toggleButtonSize);
			jtfMin.setText(String.valueOf(minVal));
			contentsPanel.add(jtfMin);
			DisplayObject disObMin = new DisplayObject(this, DisplayObject.DISPLAY_TYPE_NO_CHECKBOX, jlMin, jsMin, jtfMin);
			displayObjects.add(disObMin);
			nexttop = nexttop + toggleButtonSize + buffer;

			currentLeft = leftmargin;
			JLabel jlMax = new JLabel("Maximum Weight");
			jlMax.reshape(currentLeft, nexttop, 85, toggleButtonSize);
			contentsPanel.add(jlMax);
			currentLeft = currentLeft + 85 + buffer;
			JSlider jsMax = new JSlider((minVal * decimalPlaceMultiplier), (maxVal * decimalPlaceMultiplier),
					(minVal * decimalPlaceMultiplier));
			jsMax.setMajorTickSpacing(1);
			jsMax.reshape(currentLeft, nexttop, sliderWidth, toggleButtonSize);
			contentsPanel.add(jsMax);
			currentLeft = currentLeft + sliderWidth + buffer;
			JFormattedTextField jtfMax = new JFormattedTextField(nfd);
			jtfMax.reshape(currentLeft, nexttop, textWidth, toggleButtonSize);
			jtfMax.setText(String.valueOf(minVal));
			contentsPanel.add(jtfMax);
			DisplayObject disObMax = new DisplayObject(this, DisplayObject.DISPLAY_TYPE_NO_CHECKBOX, jlMax, jsMax, jtfMax);
			displayObjects.add(disObMax);
			nexttop = nexttop + toggleButtonSize + buffer;

			contentsPanel.add(jLabelInst);
			jLabelInst.setFont(new Font("Dialog", Font.PLAIN, 12));
			jLabelInst.reshape(leftmargin, nexttop, 200, toggleButtonSize);
			nexttop = 2;

			// create fields for selecting the parents for the weights
			for (int i = 0; i < parents.size(); i++) {
				ExtendedNode exn = (ExtendedNode) parents.get(i);
				currentLeft = leftmargin;

				JCheckBox jcb = new JCheckBox();
				jcb.setSelectedIcon(selectedCheckBoxIcon);
				jcb.setIcon(checkBoxIcon);
				jcb.setName(String.valueOf(i));
				jcb.reshape(currentLeft, nexttop, checkBoxWidth, toggleButtonSize);
				variblePanel.add(jcb);
				currentLeft = currentLeft + checkBoxWidth + buffer;

				JLabel jl = new JLabel(exn.getName().getShortDescription());
				jl.reshape(currentLeft, nexttop, labelWidth, toggleButtonSize);
				variblePanel.add(jl);
				currentLeft = currentLeft + labelWidth + buffer;

				// These rows have no slider or text field, so validation skips them.
				DisplayObject disOb = new DisplayObject(this, DisplayObject.DISPLAY_TYPE_LABEL_CHECKBOX_ONLY, jcb, jl, exn);
				displayObjects.add(disOb);

				nexttop = nexttop + toggleButtonSize + buffer;
			}
		}
	}

	/**
	 * Set the size of elements when the panel has been resized.
	 */
	public void resizeContents() {

		// <Button> ********************************************************
		int buttonBuffer = 5;
		int buttonWidth = 80;

		// reset the positions of the OK and cancel buttons
		if (preResizeCodeProcessing()) { // validate
			int panWidth = getPanelWidth();
			int panHeight = getPanelHeight();

			if (sliderPerVar) {
				int conheight = 100;
				// In per-parent mode the top panel stays 100px high until panHeight / 6 drops
				// below 100. It is then twice that. The buttons always get the last 50px.
				if (((panHeight / 6)) < 100) {
					conheight = ((panHeight / 6) * 2);
				}
				contentsPanel.reshape(0, 0, panWidth, conheight);

				int scrollHeight = panHeight - (conheight + 50);
				variablePanelScrollPane.reshape(0, conheight, panWidth, scrollHeight);
				buttonBar.reshape(0, scrollHeight + conheight, panWidth, panHeight - (conheight + scrollHeight));

			} else {
				int conheight = 150;
				// In shared-weight mode the top panel holds the min/max rows as well, so it gets
				// up to 150px, or half the height. The button bar gets up to 50px, or a sixth.
				if (((panHeight / 6) * 3) < 150) {
					conheight = ((panHeight / 6) * 3);
				}
				contentsPanel.reshape(0, 0, panWidth, conheight);

				int butHeight = 50;
				if ((panHeight / 6) < 50) {
					butHeight = (panHeight / 6);
				}
				int scrollHeight = panHeight - (conheight + butHeight);
				variablePanelScrollPane.reshape(0, conheight, panWidth, scrollHeight);

				buttonBar.reshape(0, (scrollHeight + conheight), panWidth, butHeight);

			}
			// Centres the two 70px buttons around the middle of the panel.
			jButtonOK.reshape((panWidth / 2) - 62, 5, 70, 25);
			jButtonCancel.reshape((panWidth / 2) + 10, 5, 70, 25);

		}

	}

	/**
	 * Configures the sliders, text boxs and check boxes based on the function parameters already specified for the function.
	 * 
	 * @param parameters
	 *            - The parameter string currently specified for the function.
	 * @param varience
	 *            - The variance currently specified for the function.
	 */
	public void configureForFunction(String parameters, String varience) {
		// Nothing is preset unless both the parameter string and the variance are non-empty.
		if (parameters != null && parameters.length() != 0 && varience != null && varience.length() != 0) {
			if (parameters.indexOf("(") != -1) {
				try {
					int openBrac = parameters.indexOf("(");
					String functionType = parameters.substring(0, openBrac);
					// Assumes the string ends with ')' and drops its last character. Parameters
					// are split on commas only.
					parameters = parameters.substring((openBrac + 1), (parameters.length() - 1));
					StringTokenizer st = new StringTokenizer(parameters, ",");

					// the function uses the mix min max format
					if (functionType.equalsIgnoreCase(functionName) && functionType.equalsIgnoreCase("mixminmax")) {
						int count = st.countTokens();
						if (count >= 3) {
							String min = st.nextToken();
							String max = st.nextToken();

							// set the min and max value text boxes and select the appropriate slider value
							// set the varience and select the appropriate slider value
							for (int i = 0; i < displayObjects.size(); i++) {
								DisplayObject disOb = (DisplayObject) displayObjects.get(i);
								if (disOb.getType() == DisplayObject.DISPLAY_TYPE_VARIANCE) {
									disOb.getJFormattedTextField().setText(varience);
									double[] sliderVals = this.varience[1];
									for (int k = 0; k < sliderVals.length; k++) {
										// The variance slider moves only when the given variance
										// equals an entry of varience[1] exactly. A non-numeric
										// string throws here and is caught below, leaving the rest
										// unset.
										if (new Double(varience).doubleValue() == sliderVals[k]) {
											disOb.getJSlider().setValue((int) this.varience[0][k]);
										}
									}
								} else if (disOb.getType() == DisplayObject.DISPLAY_TYPE_NO_CHECKBOX) {
									if (disOb.getJLabel().getText().equalsIgnoreCase("Minimum Weight")) {
										disOb.getJFormattedTextField().setText(min);
										disOb.textFieldFocusLost(disOb.getJFormattedTextField());

									} else if (disOb.getJLabel().getText().equalsIgnoreCase("Maximum Weight")) {
										disOb.getJFormattedTextField().setText(max);
										disOb.textFieldFocusLost(disOb.getJFormattedTextField());
									}
								}
							}
							// The tokens after min and max are parent node ids. i starts at 2
							// because two tokens have already been taken.
							for (int i = 2; i < count; i++) {
								String nodeName = st.nextToken();
								for (int j = 0; j < displayObjects.size(); j++) {
									DisplayObject disOb = (DisplayObject) displayObjects.get(j);
									if (disOb.getType() == DisplayObject.DISPLAY_TYPE_LABEL_CHECKBOX_ONLY) {
										ExtendedNode exn = disOb.getNode();

										if (exn != null && exn.getConnNodeId().equalsIgnoreCase(nodeName)) {
											disOb.getJCheckBox().setSelected(true);
										}
									}
								}
							}
						}
					}

					// the other functions have the same form
					else if (functionType.equalsIgnoreCase(functionName)) {
						// set the varience and select the appropriate slider value
						boolean fini = false;
						for (int i = 0; i < displayObjects.size() && !fini; i++) {
							DisplayObject disOb = (DisplayObject) displayObjects.get(i);
							if (disOb.getType() == DisplayObject.DISPLAY_TYPE_VARIANCE) {
								disOb.getJFormattedTextField().setText(varience);
								double[] sliderVals = this.varience[1];
								for (int k = 0; k < sliderVals.length; k++) {
									if (new Double(varience).doubleValue() == sliderVals[k]) {
										disOb.getJSlider().setValue((int) this.varience[0][k]);
									}
								}
								fini = true;
							}
						}

						int count = st.countTokens();
						// Other functions list weight,id pairs, so an odd token count is ignored
						// apart from the variance. E.g. "f(0.5,a,1.0,b)" gives 4 tokens, which is
						// 2 pairs.
						if (count % 2 == 0) {
							for (int i = 0; i < count; i = i + 2) {
								String value = st.nextToken();
								String nodeName = st.nextToken();
								// set the text boxes/slider and check boxes value
									for (int j = 0; j < displayObjects.size(); j++) {
										DisplayObject disOb = (DisplayObject) displayObjects.get(j);
										if (disOb.getType() == DisplayObject.DISPLAY_TYPE_All) {
											ExtendedNode exn = disOb.getNode();
											
											if (exn != null && exn.getConnNodeId().equalsIgnoreCase(nodeName)) {
												disOb.getJCheckBox().setSelected(true);
												disOb.getJFormattedTextField().setText(value);
												disOb.textFieldFocusLost(disOb.getJFormattedTextField());
											}
										} 
										else if (disOb.getType() == DisplayObject.DISPLAY_TYPE_VARIANCE) {
											disOb.getJFormattedTextField().setText(varience);
											double[] sliderVals = this.varience[1];
											for (int k = 0; k < sliderVals.length; k++) {
												if (new Double(varience).doubleValue() == sliderVals[k]) {
													disOb.getJSlider().setValue((int) this.varience[0][k]);
												}
											}
										}
									}
								
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Show the GC as a model dialog.
	 * 
	 * @param sourceFrame
	 *            - The frame to be dimmed out.
	 */

	public int showModal(JFrame sourceFrame) {
		// Reset before showing, so closing the window without pressing a button reports Cancel.
		hiddenVia = HIDDEN_VIA_CANCEL;
		if (parentFrame != null)
			parentFrame.dispose();
		JDialog frame = new JDialog(sourceFrame);
		frame.getContentPane().add(this);
		parentFrame = frame;

		frame.setModal(true);
		frame.setSize(430, 400);

		// Center the window
		Dimension frameSize = frame.getSize();
		Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
		frame.setLocation((dimension.width - frameSize.width) / 2, (dimension.height - frameSize.height) / 2);
		frame.setTitle(displayName);

		// The dialog is modal, so this call blocks until OK or Cancel hides it. hiddenVia is only
		// read after that.
		frame.show();
		return hiddenVia;
	}

	public void destroy() {
	}

	/**
	 * Works out the function string and the varience from the entered values, checks that at least one parent is selected, that at
	 * least one weight is non zero and that the variance is valid, and if so stores the result and closes the dialog.
	 * 
	 * @param e
	 *            the Mouse event from pressing OK
	 */
	public void oKButton_Pressed(MouseEvent e) {
		int noOfWeights = 0;
		boolean atLeastOneNonZero = false;
		// Divisor that turns integer slider values back into weights, e.g. 35 / 10 = 3.5.
		double bottom = decimalPlaceMultiplier;
		boolean varianceAboveZero = false;
		String varienceString = "";
		// update all the fields on the screen
		for (int i = 0; i < displayObjects.size(); i++) {
			DisplayObject disOb = (DisplayObject) displayObjects.get(i);
			// Forces validation of every typed value, as if focus were lost, so values typed but
			// not yet left are counted. This can show error dialogs.
			if (!(disOb.getType() == DisplayObject.DISPLAY_TYPE_LABEL_CHECKBOX_ONLY)) {
				JTextField jtf = disOb.getJFormattedTextField();
				if (disOb.checkEntry(jtf) == null) {
					return;
				}
				disOb.textFieldFocusLost(jtf); // validates and sets back to the nearest decimal
			}
			if (disOb.getType() == DisplayObject.DISPLAY_TYPE_VARIANCE) {
				double varValue = Double.valueOf(disOb.getJFormattedTextField().getText()).doubleValue();
				// Zero counts as valid here, so this flag is false only for a negative variance. A
				// non-numeric variance is rejected by the check above instead.
				if (varValue >= 0.0) {
					varianceAboveZero = true;
				}
				varienceString = String.valueOf(varValue);
			}
		}

		String toReturn = "";
		toReturn = toReturn + functionName;
		toReturn = toReturn + "(";
		if (sliderPerVar) {
			boolean firstCheckedItemVisited = false;
			for (int i = 0; i < displayObjects.size(); i++) {
				DisplayObject disOb = (DisplayObject) displayObjects.get(i);
				if (disOb.getType() == DisplayObject.DISPLAY_TYPE_All) {
					if (disOb.getJCheckBox().isSelected()) {
						if (!firstCheckedItemVisited) {
							firstCheckedItemVisited = true;
						} else {
							toReturn = toReturn + ",";
						}
						// The check box name holds the parent's index in parents, set in jbInit,
						// and maps the row back to its node.
						int nodeIndex = Integer.valueOf(disOb.getJCheckBox().getName()).intValue();
						ExtendedNode exn = (ExtendedNode) parents.get(nodeIndex);
						
						// The weight is read from the slider, not the text. The earlier focus-lost
						// pass has just synced each valid text value into its slider.
						double weight = (disOb.getJSlider().getValue()) / bottom;
						if (weight > 0.0) {
							atLeastOneNonZero = true;
						}
						toReturn = toReturn + weight;
						toReturn = toReturn + ",";
						toReturn = toReturn + exn.getConnNodeId();
						noOfWeights++;
					}
				}
			}
		} else {
			double min = minVal;
			double max = maxVal;
			for (int i = 0; i < displayObjects.size(); i++) {
				DisplayObject disOb = (DisplayObject) displayObjects.get(i);
				if (disOb.getType() == DisplayObject.DISPLAY_TYPE_NO_CHECKBOX) {
					if (disOb.getJLabel().getText().equalsIgnoreCase("Minimum Weight")) {
						min = (disOb.getJSlider().getValue() / bottom);
						if (min > 0.0) {
							atLeastOneNonZero = true;
						}
					} else if (disOb.getJLabel().getText().equalsIgnoreCase("Maximum Weight")) {
						max = (disOb.getJSlider().getValue() / bottom);
						if (max > 0.0) {
							atLeastOneNonZero = true;
						}
					}
				}

			}
			// Shared mode writes min,max followed by the selected parent ids. This matches the
			// mixminmax form read by configureForFunction.
			toReturn = toReturn + min;
			toReturn = toReturn + ",";
			toReturn = toReturn + max;
			for (int j = 0; j < displayObjects.size(); j++) {
				DisplayObject disOb = (DisplayObject) displayObjects.get(j);
				if (disOb.getType() == DisplayObject.DISPLAY_TYPE_LABEL_CHECKBOX_ONLY) {
					if (disOb.getJCheckBox().isSelected()) {
						toReturn = toReturn + ",";
						int nodeIndex = Integer.valueOf(disOb.getJCheckBox().getName()).intValue();
						ExtendedNode exn = (ExtendedNode) parents.get(nodeIndex);
						toReturn = toReturn + exn.getConnNodeId();
						noOfWeights++;
					}
				}
			}

		}
		toReturn = toReturn + ")";
		if (noOfWeights < 1) {
			JOptionPane.showMessageDialog(this, "At least one parent must be selected \n"
					+ "using the check box(es) on the left.", "More parents required",
					JOptionPane.ERROR_MESSAGE);
		} else if (!atLeastOneNonZero) {
			JOptionPane.showMessageDialog(this, "At least one of the specified\nweights must be non zero.",
					"Non zero weight required", JOptionPane.ERROR_MESSAGE);
		} else if (!varianceAboveZero) {
			JOptionPane.showMessageDialog(this,
					"The value entered for the variance is\nnot valid it must be 0.0 or greater.", "Invalid Variance",
					JOptionPane.ERROR_MESSAGE);
		} else {
			// Only a fully validated OK stores a result. After a cancel, getResult returns the
			// previous result, or nulls.
			result[0] = toReturn;
			result[1] = varienceString;
			System.out.println(varienceString);
			hiddenVia = HIDDEN_VIA_OK;
			parentFrame.hide();

		}
	}

	/**
	 * Cancels the dialog.
	 * 
	 * @param e
	 *            the Mouse event from pressing Cancel
	 */

	public void cancelButton_Pressed(MouseEvent e) {
		hiddenVia = HIDDEN_VIA_CANCEL;
		parentFrame.hide();
	}

	public void setTitle(String title) {
		parentFrame.setTitle(title);
	}

	/**
	 * @return the result of the dialog - the function string and the variance.
	 */
	public String[] getResult() {
		return result;
	}

	/**
	 * An object to hold the JComponets etc. i.e. all the componets or object that constitute a line
	 * 
	 */

	class DisplayObject {

		/**
		 * Row kinds. All holds check box, label, slider, field and node (one slider per parent).
		 * NO_CHECKBOX holds the shared min/max rows. LABEL_CHECKBOX_ONLY holds parent rows when
		 * the weights are shared. VARIANCE holds the certainty row.
		 */
		public static final int DISPLAY_TYPE_All = 0;
		public static final int DISPLAY_TYPE_NO_CHECKBOX = 1;
		public static final int DISPLAY_TYPE_LABEL_CHECKBOX_ONLY = 2;
		public static final int DISPLAY_TYPE_VARIANCE = 3;

		private int type = DISPLAY_TYPE_All;
		private JCheckBox jCheckBox = null;
		private JLabel jLabel = null;
		private JLabel jLabel2 = null;
		private JSlider jSlider = null;
		private JFormattedTextField jTextField = null;
		private WeightElicitationDialogGC parent = null;
		private ExtendedNode node = null;

		public DisplayObject(WeightElicitationDialogGC parent, int type, JLabel jl, JSlider js, JFormattedTextField jtf) {
			this(parent, type, null, jl, js, jtf, null);
		}

		public DisplayObject(WeightElicitationDialogGC parent, int type, JCheckBox jcb, JLabel jl, ExtendedNode node) {
			this(parent, type, jcb, jl, null, null, node);
		}

		/**
		 * The text field is set up before the slider listener is attached, so the text is first
		 * filled from the slider's starting value.
		 */
		public DisplayObject(WeightElicitationDialogGC parent, int type, JCheckBox jcb, JLabel jl, JSlider js, JFormattedTextField jtf,
				ExtendedNode node) {
			this.type = type;
			jCheckBox = jcb;
			jLabel = jl;
			jSlider = js;
			jTextField = jtf;
			this.parent = parent;
			this.node = node;

			if (jTextField != null) {
				setUpTextField(jTextField);
			}
			if (jSlider != null) {
				setUpSlider(jSlider);
			}
		}

		/**
		 * Builds the variance row: a "Certainty" label, the slider, the text field and an
		 * "Uncertainty" label. It has no check box and no node.
		 */
		public DisplayObject(WeightElicitationDialogGC parent, int type, JLabel jl1, JSlider js, JFormattedTextField jtf, JLabel jl2) {
			this.type = type;
			jLabel = jl1;
			jLabel2 = jl2;
			jSlider = js;
			jTextField = jtf;
			this.parent = parent;

			if (jTextField != null) {
				setUpTextField(jTextField);
			}
			if (jSlider != null) {
				setUpSlider(jSlider);
			}

		}

		/**
		 * Sets up a JFormattedTextField for use on the GC called when the object is added.
		 * 
		 * @param jTextField
		 *            The jFormattedTextField to set up.
		 */
		private void setUpTextField(JTextField jTextField) {
			boolean allowDecimal = false;
			boolean allowNegative = false;
			if (NO_OF_DECIMAL_PLACES > 0) {
				allowDecimal = true;
			}

			// Negative weights are typed in only when the allowed range reaches below zero.
			if (minVal < 0) {
				allowNegative = true;
			}

			if (type == DISPLAY_TYPE_VARIANCE) {
				// The variance field always accepts negative and decimal input, whatever minVal
				// and NO_OF_DECIMAL_PLACES allow for weights.
				GUIComponent.filterTextFieldNumerically(jTextField, true, true);
			} else {
				GUIComponent.filterTextFieldNumerically(jTextField, allowNegative, allowDecimal);
			}
			if (jSlider != null) {
				int fps = jSlider.getValue();
				if (type == DISPLAY_TYPE_VARIANCE) {
					// Fills the text field from the slider's starting position, using the same
					// position-to-variance lookup as the change listener.
					double[] sliderVals = varience[0];
					boolean set = false;
					for (int i = 0; i < sliderVals.length; i++) {
						if (fps == (int) (sliderVals[i])) {
							double tmp = varience[1][i];
							jTextField.setText(String.valueOf(tmp));
							set = true;
						}
					}
					if (!set) {
						jTextField.setText(String.valueOf(varience[1][0]));
					}
				} else {
					double bottom = decimalPlaceMultiplier;
					double sliderVal = (fps / bottom);

					jTextField.setText(String.valueOf(sliderVal));
				}
			}
			jTextField.addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent e) {
				}

				public void focusLost(FocusEvent e) {
					JTextField jtf = (JTextField) e.getSource();
					textFieldFocusLost(jtf);
				}
			});

		}

		/**
		 * called when te JTextField boxs focus is lost and checks validity.
		 */
		public void textFieldFocusLost(JTextField jtf) {
			// A null result means checkEntry has already shown an error dialog. The slider and
			// text then stay unchanged.
			Double res = checkEntry(jtf);
			if (res != null) {
				// The variance slider holds an index into varience[0], not a scaled value, so a
				// typed variance never moves it.
				if (!(jSlider == null) && !(type == DISPLAY_TYPE_VARIANCE)) {
					// Weights are kept on the slider as integers scaled by decimalPlaceMultiplier.
					// With one decimal place, 2.3 becomes slider value 23. The text is rewritten
					// so it shows the truncated value.
					jSlider.setValue((int) (res * decimalPlaceMultiplier));
					jtf.setText(res.toString());
				}
			}

		}

		/**
		 * Sets up a JSlider so that moving it updates the text field, called when the object is added.
		 * 
		 * @param jSlider
		 *            The JSlider to set up.
		 */
		private void setUpSlider(JSlider jSlider) {

			jSlider.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					JSlider source = (JSlider) e.getSource();

					int fps = source.getValue();
					if (type == DISPLAY_TYPE_VARIANCE) {
						// Row 0 of varience holds the slider positions and row 1 holds the
						// variance shown for each position, at the same index. An unmatched
						// position falls back to the first variance.
						double[] sliderVals = varience[0];
						boolean set = false;
						for (int i = 0; i < sliderVals.length; i++) {
							if (fps == (int) (sliderVals[i])) {
								jTextField.setText(String.valueOf(varience[1][i]));
								set = true;
							}
						}
						if (!set) {
							jTextField.setText(String.valueOf(varience[1][0]));
						}
					} else {
						double bottom = decimalPlaceMultiplier;
						double sliderVal = (fps / bottom);

						jTextField.setText(String.valueOf(sliderVal));
					}
				}
			});

		}

		/**
		 * Checks to see if the string entered into a text box is an appropriate format if not present an error message.
		 * 
		 * @param jtf
		 *            the JTextField box to check
		 * @return the Double correct Double value or null if the box holds the wrong info.
		 */
		private Double checkEntry(JTextField jtf) {

			String fieldName = "";

			switch (type) {
			case DISPLAY_TYPE_All:
				fieldName = node.getName().getShortDescription();
				fieldName = fieldName + " Weight";
				break;
			case DISPLAY_TYPE_NO_CHECKBOX:
				fieldName = jLabel.getText();
				break;
			case DISPLAY_TYPE_LABEL_CHECKBOX_ONLY:
				break;
			case DISPLAY_TYPE_VARIANCE:
				fieldName = "Variance";
				break;
			}
			String content = jtf.getText();

			// The variance is parsed as entered. It skips the decimal truncation and the
			// minVal/maxVal range check that weights get.
			if (type == DISPLAY_TYPE_VARIANCE) {
				try {
					return new Double(content);
				} catch (Exception e) {
					if (content.equals("")) {
						content = "<no value>";
					}
					JOptionPane.showMessageDialog(parent, content + " is an invalid input for the " + fieldName + ".",
							"Invalid Input", JOptionPane.ERROR_MESSAGE);
					return null;
				}
			} else { // check the decimal place
				// Splits on '.' to cut the fraction to NO_OF_DECIMAL_PLACES digits before parsing.
				// An empty field gives zero tokens and falls through to the "No value" message.
				StringTokenizer st = new StringTokenizer(content.startsWith(".") ? "0" + content : content, ".");
				String tryDouble = "";
				if (st.countTokens() > 0) {
					// With zero decimal places only the integer part is kept, so "3.7" is read as
					// 3.
					if (NO_OF_DECIMAL_PLACES == 0) {
						tryDouble = st.nextToken();
					} else if (st.countTokens() == 2) {
						String beforeDecimal = st.nextToken();
						String afterDecimal = st.nextToken();
						// Truncates the fraction; it does not round. With one decimal place,
						// "3.47" becomes "3.4". A fraction shorter than NO_OF_DECIMAL_PLACES
						// throws here, and that exception is reported below as an invalid input.
						String newAfterDecimal = afterDecimal.substring(0, NO_OF_DECIMAL_PLACES);
						tryDouble = beforeDecimal + "." + newAfterDecimal;
					} else {
						try {
							// Only a value with no '.' reaches here. A value like "2." also lands
							// here, because the tokenizer drops empty tokens; it parses as 2.0 and
							// is then range checked below.
							String onlyValue = st.nextToken();
							Double d = new Double(onlyValue);
							tryDouble = String.valueOf(d);
						} catch (Exception e) {
							JOptionPane.showMessageDialog(parent, content + " is an invalid input for the " + fieldName + ".", "Invalid Input",
									JOptionPane.ERROR_MESSAGE);
							return null;
						}
					}

					// convert the string to a double check that it is valid
					try {
						Double d = new Double(tryDouble);
						if (d.doubleValue() < minVal) {
							JOptionPane.showMessageDialog(parent, tryDouble + " is smaller than the minimum allowed value of " + minVal + ".",
									"Invalid Input", JOptionPane.ERROR_MESSAGE);
							return null;
						} else if (d.doubleValue() > maxVal) {
							JOptionPane.showMessageDialog(parent, tryDouble + " is greater than the maximum allowed value of " + maxVal + ".",
									"Invalid Input", JOptionPane.ERROR_MESSAGE);
							return null;
						}
						return d;
					} catch (Exception e) {
						JOptionPane.showMessageDialog(parent, content + " is an invalid input for the " + fieldName + ".", "Invalid Input",
								JOptionPane.ERROR_MESSAGE);
						return null;
					}
				}
				JOptionPane.showMessageDialog(parent, "No value has been input for the " + fieldName + ".", "Invalid Input", JOptionPane.ERROR_MESSAGE);
				return null;
			}
		}

		/**
		 * @return the jCheckBox
		 */
		public JCheckBox getJCheckBox() {
			return jCheckBox;
		}

		/**
		 * @param checkBox
		 *            the jCheckBox to set
		 */
		public void setJCheckBox(JCheckBox checkBox) {
			jCheckBox = checkBox;
		}

		/**
		 * @return the jLabel
		 */
		public JLabel getJLabel() {
			return jLabel;
		}

		/**
		 * @param label
		 *            the jLabel to set
		 */
		public void setJLabel(JLabel label) {
			jLabel = label;
		}

		/**
		 * @return the jSlider
		 */
		public JSlider getJSlider() {
			return jSlider;
		}

		/**
		 * @param slider
		 *            the jSlider to set
		 */
		public void setJSlider(JSlider slider) {
			jSlider = slider;
			if (jSlider != null) {
				setUpSlider(jSlider);
			}
		}

		/**
		 * @return the jTextField
		 */
		public JFormattedTextField getJFormattedTextField() {
			return jTextField;
		}

		/**
		 * @param textField
		 *            the jTextField to set
		 */
		public void setJFormattedTextField(JFormattedTextField textField) {
			jTextField = textField;
			if (jTextField != null) {
				setUpTextField(jTextField);
			}
		}

		/**
		 * @return the type
		 */
		public int getType() {
			return type;
		}

		/**
		 * @param type
		 *            the type to set
		 */
		public void setType(int type) {
			this.type = type;
		}

		/**
		 * @return the node
		 */
		public ExtendedNode getNode() {
			return node;
		}

	}

}
