/*
 * Builds a settings dialog for one or more graph datasets and writes the user's choices back to
 * them. The constructors store the datasets first, because jbInit and configureForObject both read
 * them. jbInit lays out rows for graph type, plot type, transparency and colour, plus one
 * ThresholdControl row per distinct threshold name. configureForObject then loads the current
 * values, and saveConfig runs last. On Apply, applyButtonPressed pushes the selections into each
 * dataset and its ObjectDefaults map while automatic rendering is paused, and it hands threshold
 * edits to the ThresholdControl rows.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import uk.co.weltevik.minerva.guicomponents.advancegraphing.AdvancedGraphDataSet;
import uk.co.weltevik.minerva.guicomponents.advancegraphing.AdvancedGraphDataSet.ThresholdValue;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;

public class PluginGraphDataSet extends GenericDialogPluginGC {
	/**
	 * Holds AdvancedGraphDataSet objects. jbInit, the restore button and the colour swatch read
	 * element 0, so the list must hold at least one dataset.
	 */
	List agdsSet = null;

	/**
	 * Passed as the source code to jColorChooserOkActionPerformed when the chooser's OK button is
	 * pressed.
	 */
	public static final int BACKGROUND_COLOR_SET = 1;

	JLabel jLabelLegend = new JLabel("Graph Type " + DOTTEDBUFFER);
	JComboBox jComboGraphType = new JComboBox();
	JLabel jLabelPlotType = new JLabel("Plot Type " + DOTTEDBUFFER);
	JComboBox jComboPlotType = new JComboBox();
	JLabel jLabelTranspancy = new JLabel("Transparency " + DOTTEDBUFFER);
	JComboBox jComboBoxTranspancy = new JComboBox();
	JLabel jLabelColour = new JLabel("Dataset Colour " + DOTTEDBUFFER);
	/**
	 * Colour swatch whose background holds the pending colour. configureForObject, the colour
	 * chooser or the restore button set it, and applyButtonPressed reads it.
	 */
	JLabel jLabelColourselector = new JLabel();
	JLabel jLabelSummaryStatistics = new JLabel("Summary Statistics");
	JButton jButtonRestoreDefaultColour = new JButton("Restore Default Colour");
	/**
	 * ThresholdControl rows in creation order, with one row for each distinct threshold name.
	 */
	List thresholdValues = new ArrayList();

	public PluginGraphDataSet(List agdsList) {
		super();
		setTitle("All Scenarios");
		this.icon = new ImageIcon(PluginGraphDataSet.class
				.getResource("images/dataset.gif"));
		this.rollOverIcon = new ImageIcon(PluginGraphDataSet.class
				.getResource("images/dataset.gif"));
		// The list is assigned before jbInit because jbInit builds threshold rows from it and
		// configureForObject reads back from it.
		this.agdsSet = agdsList;
		jbInit();
		configureForObject();
		saveConfig();
	}

	public PluginGraphDataSet(AdvancedGraphDataSet agds) {
		super();
		setTitle(agds.getConnDataSet().getName().getShortDescription());
		this.icon = new ImageIcon(PluginGraphDataSet.class
				.getResource("images/dataset.gif"));
		this.rollOverIcon = new ImageIcon(PluginGraphDataSet.class
				.getResource("images/dataset.gif"));
		// A single dataset is wrapped in a one-element list so every method treats both
		// constructors alike. Only this one-element case lets Apply change the dataset colour.
		this.agdsSet = new ArrayList();
		agdsSet.add(agds);
		jbInit();
		configureForObject();
		saveConfig();
	}

	protected boolean applyButtonPressed() {
		for (int i = 0; i < agdsSet.size(); i++) {
			AdvancedGraphDataSet agds = (AdvancedGraphDataSet) agdsSet.get(i);
			ObjectDefaults od = agds.getDefaults();
			// Rendering is paused so the setter calls below do not each redraw the graph. It is
			// switched back on before the next dataset.
			agds.getGraph().setPerformAutomaticRendering(false);
			// The graph-type-changed flag is saved here and restored after setPlotType, so the
			// setters in this block leave it as it was.
			boolean oldGraphTypeChanged = agds.getGraphTypeWasChanged();
			agds.setGraphTypeChanged(false);

			// The graph type is applied and saved only when containsXNoZeroDataPoints(1) is false.
			// The combo index is zero-based and graph types are one-based, so "Bar" at index 1
			// becomes type 2.
			if (!agds.getConnDataSet().containsXNoZeroDataPoints(1)) {
				agds.setGraphType(jComboGraphType.getSelectedIndex() + 1);
				od.addDefaultToMap("graphtype", new Integer(jComboGraphType
						.getSelectedIndex() + 1));
			}
			agds.setPlotType(jComboPlotType.getSelectedIndex());
			od.addDefaultToMap("plottype", new Integer(jComboPlotType
					.getSelectedIndex()));
			agds.setGraphTypeChanged(oldGraphTypeChanged);
			// Index 3 ("30%") gives 1.0 - 0.3 = 0.7, and "0%" gives 1.0. configureForObject
			// reverses this mapping.
			float value = (float) (1.0 - ((jComboBoxTranspancy
					.getSelectedIndex()) * 0.1));
			agds.getAstheticTemplate().setTransparancy(value);
			od.addDefaultToMap("transparancy", new Double(value));
			// The colour is written only for a single dataset, so a dialog covering several
			// datasets does not paint them all with one swatch colour.
			if (agdsSet.size()<2){
				agds.setDataSetColor(jLabelColourselector.getBackground());
				od.addDefaultToMap("graph color", new Integer(agds.getDataSetColor().getRGB()));
			}
			// With no threshold rows, rendering is switched back on and the next dataset follows.
			if (thresholdValues.size() == 0) {
				agds.getGraph().setPerformAutomaticRendering(true);
				continue;
			}
			// Each control's applySettings runs at the end of its own pass through the loop.
			ThresholdControl thc = (ThresholdControl) thresholdValues.get(0);
			for (int j = 0; j < thresholdValues.size(); j++) {
				thc = (ThresholdControl) thresholdValues.get(j);
				// A null row ends Apply at once, which skips any remaining rows and datasets.
				if (thc == null)
					return true;
				String nm = thc.getName();
				// Non-numeric text is cut back to a number first, as applySettings does, so the
				// parses below cannot throw; an empty field is left empty.
				if (!thc.jTextFieldThv.getText().equals(""))
					GUIComponent.validateTextFieldForNumber(thc.jTextFieldThv);
				if (nm.equals("Mean")) {
					od.addDefaultToMap("Display Mean", new Boolean(thc.jCheckBoxthv.isSelected()));
					if (!thc.jTextFieldThv.getText().equals("")) {
						double thvvalue = Double.parseDouble(thc.jTextFieldThv.getText());
						od.addDefaultToMap("graph threshold mean", new Double(thvvalue));
					}
				} else if (nm.equals("Median")) {
					od.addDefaultToMap("Display Median", new Boolean(thc.jCheckBoxthv.isSelected()));
					if (!thc.jTextFieldThv.getText().equals("")) {
						double thvvalue = Double.parseDouble(thc.jTextFieldThv.getText());
						od.addDefaultToMap("graph threshold median", new Double(thvvalue));
					}
				} else if (nm.equals("SD") || nm.equals("Variance")) {
					// shouldn't be there!
				} else if (nm.equals("Lower Percentile")) {
					od.addDefaultToMap("Display Lower Percentile", new Boolean(thc.jCheckBoxthv.isSelected()));
					if (!thc.jTextFieldThv.getText().equals("")) {
						double thvvalue = Double.parseDouble(thc.jTextFieldThv.getText());
						od.addDefaultToMap("graph threshold lowerp", new Double(thvvalue));
					}
				} else if (nm.equals("Upper Percentile")) {
					od.addDefaultToMap("Display Upper Percentile", new Boolean(thc.jCheckBoxthv.isSelected()));
					if (!thc.jTextFieldThv.getText().equals("")) {
						double thvvalue = Double.parseDouble(thc.jTextFieldThv.getText());
						od.addDefaultToMap("graph threshold upperp", new Double(thvvalue));
					}
				} else if (nm.equals("Target Value")) {
					// The target value is stored only when it is ticked and non-empty. Otherwise
					// the key is removed, so an earlier target does not remain in the defaults.
					if ((!thc.jTextFieldThv.getText().equals(""))
							&& thc.jCheckBoxthv.isSelected()) {
						double thvvalue = Double.parseDouble(thc.jTextFieldThv.getText());
						od.addDefaultToMap("graph threshold targetv",
								new Double(thvvalue));
					} else {
						od.removeKey("graph threshold targetv");
					}
				}
				// applySettings writes to every same-named threshold across all datasets, not only
				// to agds.
				thc.applySettings();
			}
			agds.getGraph().setPerformAutomaticRendering(true);
		}
		return true;
	}

	public void jbInit() {
		super.jbInit();
		// Y coordinate of the current row. Each row adds TOGGLE_BUTTON_SIZE + BUFFER to it.
		int nexttop = 30;
		setUpLabel(this, jLabelLegend, nexttop);
		//set up graph type controls
		setUpComboBox(this, jComboGraphType, nexttop);
		jComboGraphType.addItem("Line");
		jComboGraphType.addItem("Bar");
		jComboGraphType.addItem("Area");
		jComboGraphType.addItem("Scatter plot");
		jComboGraphType.addItem("Histogram");
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

		setUpLabel(this, jLabelPlotType, nexttop);
		setUpComboBox(this, jComboPlotType, nexttop);
		jComboPlotType.addItem("Probability Distribution");
		jComboPlotType.addItem("Cumulative Distribution ");
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
//Transparency
		setUpLabel(this, jLabelTranspancy, nexttop);
		setUpComboBox(this, jComboBoxTranspancy, nexttop);
		jComboBoxTranspancy.addItem("0%");
		jComboBoxTranspancy.addItem("10%");
		jComboBoxTranspancy.addItem("20%");
		jComboBoxTranspancy.addItem("30%");
		jComboBoxTranspancy.addItem("40%");
		jComboBoxTranspancy.addItem("50%");
		jComboBoxTranspancy.addItem("60%");
		jComboBoxTranspancy.addItem("70%");
		jComboBoxTranspancy.addItem("80%");
		jComboBoxTranspancy.addItem("90%");
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
//dataset colour
		setUpLabel(this, jLabelColour, nexttop);
		this.add(jLabelColourselector);
		jLabelColourselector.setOpaque(true);
		// The swatch sits right of its label, and the restore button sits right of the swatch at
		// 145 pixels wide.
		jLabelColourselector.reshape(getRight(jLabelColour) + BUFFER, nexttop,
				TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
		jLabelColourselector.setBorder(BorderFactory
				.createLineBorder(Color.black));

		this.add(jButtonRestoreDefaultColour);
		jButtonRestoreDefaultColour.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				jButtonRestoreDefaultColour_mouseClicked(arg0);
			}

		});
		jButtonRestoreDefaultColour.reshape(getRight(jLabelColourselector)
				+ BUFFER, nexttop, 145, TOGGLE_BUTTON_SIZE);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
		// The "Summary Statistics" title appears only when the first dataset has thresholds, even
		// if later datasets have some.
		AdvancedGraphDataSet agdsTemp = (AdvancedGraphDataSet) this.agdsSet.get(0);
		if (agdsTemp.getThresholdValues().size() > 0) {
			setUpTitleLabel(this, jLabelSummaryStatistics, nexttop);
			nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
		}
		String[] thresholdNames = new String[0];
		for (int i = 0; i < agdsSet.size(); i++) {
			AdvancedGraphDataSet agds = (AdvancedGraphDataSet) agdsSet.get(i);
			for (int j = 0; j < agds.getThresholdValues().size(); j++) {
				ThresholdValue thv = (ThresholdValue) agds.getThresholdValues().get(j);
				// These four names get no row, so Apply never changes them.
				if ((!thv.getName().equals("SD"))&&(!thv.getName().equals("Variance")) && !thv.getName().equals("Entropy Error")&&(!thv.getName().equals("scenarioName"))) {
					// Same-named thresholds from different datasets share one row. The row's
					// initial checkbox and text come from the first value found.
					ThresholdControl thcon = locateExistingControl(thv.getName());
					if (thcon != null) {
						thcon.addThresholdValue(thv);
					} else {
						ThresholdControl thc = new ThresholdControl(this, thv,
								nexttop);
						nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
						thresholdValues.add(thc);
						thresholdNames = GenericHelper.addStringToFrontOfArray(thv.getName(),
								thresholdNames);
					}
				}
			}
		}

		jLabelColourselector.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				jButtonColour_mouseClicked(e);
			}
		});
	}

	/**
	 * Linear search by name that returns null when nothing matches. Names in the list stay unique
	 * because jbInit creates a row only after a null result here.
	 */
	private ThresholdControl locateExistingControl(String name) {
		for (int i = 0; i < thresholdValues.size(); i++) {
			ThresholdControl thc = (ThresholdControl) thresholdValues.get(i);
			if (thc.getName().equals(name))
				return thc;
		}
		return null;
	}

	/**
	 * Each pass overwrites the controls, so with several datasets the controls show the last
	 * dataset's settings. The graph type is reduced by 1 to give a combo index, and transparency
	 * 0.7 gives 10 - 7 = 3, the "30%" item.
	 */
	public void configureForObject() {
		for (int i = 0; i < agdsSet.size(); i++) {
			AdvancedGraphDataSet agds = (AdvancedGraphDataSet) agdsSet.get(i);
			jComboGraphType.setSelectedIndex(agds.getGraphType() - 1);
			jComboPlotType.setSelectedIndex(agds.getPlotType());
			int selection = (10 - (int) (agds.getAstheticTemplate()
					.getTransparancy() * 10f));
			jComboBoxTranspancy.setSelectedIndex(selection);
			jLabelColourselector.setBackground(agds.getDataSetColor());
		}
	}

	/**
	 * Uses the first dataset's stored "graph original color" RGB value. Only the swatch changes,
	 * and the dataset takes the colour on Apply. If the key is absent, nothing happens.
	 */
	private void jButtonRestoreDefaultColour_mouseClicked(ActionEvent event) {
		if (agdsSet.size() > 0) {
			AdvancedGraphDataSet agds = (AdvancedGraphDataSet) agdsSet.get(0);
			if (agds.getDefaults().containsKey("graph original color")) {
				int oldColour = agds.getDefaults().getDefaultValueAsInteger("graph original color", false);
				jLabelColourselector.setBackground(new Color(oldColour));
			}
		}
	}

	/**
	 * Opens a modal chooser. OK copies the chosen colour to the swatch, and the cancel listener is
	 * null, so cancelling leaves the swatch unchanged.
	 */
	private void jButtonColour_mouseClicked(MouseEvent e) {
		java.awt.Color c = java.awt.Color.white;
		if (agdsSet.size() > 0) {
			AdvancedGraphDataSet firstagds = (AdvancedGraphDataSet) agdsSet.get(0);
			c = firstagds.getDataSetColor();
		}
		JDialog jd = JColorChooser.createDialog(this, "Choose Colour", true,
				jColorChooser, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						jColorChooserOkActionPerformed(e, BACKGROUND_COLOR_SET);
					}

				}, null);

		jd.show();
	}

	private void jColorChooserOkActionPerformed(ActionEvent e,
			int source) {
		if (source == BACKGROUND_COLOR_SET) {
			jLabelColourselector.setBackground(jColorChooser.getColor());
		} else {
			jLabelColourselector.setBackground(jColorChooser.getColor());
		}
	}

	/**
	 * One dialog row made of a label, a visibility checkbox and a value field. thvs gathers every
	 * threshold with this row's name across the datasets.
	 */
	private class ThresholdControl {
		String name = "";
		List thvs = new ArrayList();
		JLabel jLabelthv = new JLabel();
		JCheckBox jCheckBoxthv = new JCheckBox();
		JTextField jTextFieldThv = new JTextField();
		PluginGraphDataSet connPlugin = null;
		boolean allowValueEdit = false;

		public ThresholdControl(PluginGraphDataSet plugin,
				ThresholdValue thv, int nextTop) {
			super();
			addThresholdValue(thv);
			this.name = thv.getName();
			connPlugin = plugin;
			jLabelthv.setText(thv.getName()+" ...................................................");
			jbInit(nextTop, thv);
		}

		public void addThresholdValue(ThresholdValue thv) {
			thvs.add(thv);
		}

		/**
		 * Places the label, checkbox and text field left to right on one row, then loads their
		 * state from the first threshold.
		 */
		public void jbInit(int nextTop, ThresholdValue thv) {
			setUpLabel(connPlugin, jLabelthv, nextTop);
			setUpCheckBox(connPlugin, jCheckBoxthv);
			jCheckBoxthv.reshape(connPlugin.getRight(jLabelthv) + BUFFER,
					nextTop, TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
			setUpTextFeild(connPlugin, jTextFieldThv, nextTop);
			jTextFieldThv.reshape(connPlugin.getRight(jCheckBoxthv) + 10, nextTop, 145, TEXT_HEIGHT);
			configureForThresholdValue(thv);
		}

		private String numberFormatterMask = "##0.##E0";


		/**
		 * The checkbox mirrors visibility and the text is the value formatted with
		 * numberFormatterMask. The field is enabled only for user-editable values.
		 */
		private void configureForThresholdValue(ThresholdValue thv) {
			jCheckBoxthv.setSelected(thv.isVisible());
			String formattedNumber = TextHelper.formatDecimalUsingMask(
					numberFormatterMask, new Double(thv.getValue()));
			jTextFieldThv.setText(formattedNumber);
			jTextFieldThv.setEnabled(thv.isUserEditableValue());
		}

		/**
		 * Every gathered threshold takes the checkbox state. Only user-editable ones take the
		 * typed number, and empty text leaves their value unchanged.
		 */
		public void applySettings() {
			for (int i = 0; i < thvs.size(); i++) {
				ThresholdValue thv = (ThresholdValue) thvs.get(i);
				thv.setVisible(jCheckBoxthv.isSelected());
				GUIComponent.validateTextFieldForNumber(jTextFieldThv);
				if (thv.isUserEditableValue()) {
					if (!jTextFieldThv.getText().equals("")) {
						double value = Double.parseDouble(jTextFieldThv.getText());
						thv.setValue(value);
					}
				}
			}
		}

		protected String getName() {
			return name;
		}

		public boolean isAllowValueEdit() {
			return allowValueEdit;
		}

		public void setAllowValueEdit(boolean allowValueEdit) {
			this.allowValueEdit = allowValueEdit;
		}

	}

	/**
	 * Drops the references to the datasets and threshold rows.
	 */
	public void destroy() {
		agdsSet = null;
		thresholdValues = null;
	}
}
