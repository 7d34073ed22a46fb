/*
 * Shows a model's simulation settings in a dialog and writes them back: the iteration cap,
 * convergence tolerance, evidence tolerance, ranked sample size, tails and logging, plus two
 * local-calculation options. The constructor lays out the widgets, fills them from the model,
 * forces local calculation on, and then saves a snapshot of the configuration. On apply, each text
 * field is checked and given a fallback value when it is negative or unparsable. Values that
 * changed fire model events, all values are stored on the model, and they are also copied into the
 * shared analyzer's settings list. The local-calculation checkboxes set flags on the analyzer as
 * soon as they are clicked, not on apply.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.MultivariateAnalysisDialog;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.MultivariateAnalyzer;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.SensitivityAnalysisDialog;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelEvent;

public class PluginMultivariateSimulationSettings extends GenericDialogPluginGC
		implements ActionListener {
	/**
	 * Set in the constructor and cleared by destroy; configureForObject and applyButtonPressed
	 * read it, so they need it to still be set.
	 */
	Model model = null;
	JLabel jLabelDDTestIterationNumber = new JLabel(
			"Maximum Number of Iterations " + DOTTEDBUFFER);
	JTextField jTextFieldDDTestIterationNumber = new JTextField();
	JLabel jLabelDDEntropyConvergence = new JLabel("Simulation Convergence "
			+ DOTTEDBUFFER);
	JTextField jTextFieldDDEntropyConvergence = new JTextField();
	JLabel jLabelDDEvidenceTolPercent = new JLabel("Evidence Tolerance (%) "
			+ DOTTEDBUFFER);
	JTextField jTextFieldDDEvidenceTolPercent = new JTextField();
	JLabel jLabelRankedSampleSize = new JLabel(
			"Sample Size for Ranked Nodes " + DOTTEDBUFFER);
	JTextField jTextFieldRankedSampleSize = new JTextField();
	JLabel jLabelSimulationTails = new JLabel("Discretize Tails? "
			+ DOTTEDBUFFER);
	JCheckBox jCheckBoxSimulationTails = new JCheckBox();
	JLabel jLabelSimulationLogging = new JLabel(
			"Enable Simulation Logging? " + DOTTEDBUFFER);
	JCheckBox jCheckBoxSimulationLogging = new JCheckBox();
	JLabel jLabelLocalCalculation = new JLabel(
			"Enable Local Calculation? " + DOTTEDBUFFER);
	JCheckBox jCheckBoxLocalCalculation = new JCheckBox();
	JLabel jLabelLocalCalculationAncestor = new JLabel(
			"Enable Local Calculation with Ancestors? " + DOTTEDBUFFER);
	JCheckBox jCheckBoxLocalCalculationAncestor = new JCheckBox();

	JLabel jLabelTargetSampleSize = new JLabel(
			"Percentage of target states " + DOTTEDBUFFER);
	JTextField jTextFieldTargetSampleSize = new JTextField();

	/**
	 * Shared with the caller; takeOrder writes its two local flags straight away, and
	 * applyButtonPressed rebuilds its settings list.
	 */
	MultivariateAnalyzer myMA;

	public PluginMultivariateSimulationSettings(Model model, MultivariateAnalyzer myMA) {
		this.model = model;
		this.myMA=myMA;


		// set the default icons
		icon = new ImageIcon(
				PluginGraph.class.getResource("images/simulationsettings.gif"));
		rollOverIcon = new ImageIcon(
				PluginGraph.class.getResource("images/simulationsettings.gif"));
		// set title
		setTitle("Simulation Settings");

		// Places every label, field and checkbox before configureForObject puts the model's values
		// into them.
		jbInit();
		
		// Both checkboxes call takeOrder, so a click on either one re-checks the pair as a whole.
		jCheckBoxLocalCalculation.addActionListener(this);
		jCheckBoxLocalCalculationAncestor.addActionListener(this);

		// configure the new plug-in GUI components for the selected object
		configureForObject();
		
		// Local calculation starts selected and the ancestor option starts disabled. setSelected
		// does not fire an ActionEvent, so takeOrder is called here to set the analyzer's flags
		// to match.
		jCheckBoxLocalCalculation.setSelected(true);
		jCheckBoxLocalCalculationAncestor.setEnabled(false);
		takeOrder();
		
		// save the configuration (used to determine if changes made at exit
		// time)
		saveConfig();
	
		
	}
	
	public void actionPerformed(ActionEvent e) {
		takeOrder();
		}
	
	/**
	 * Keeps the two local options mutually exclusive; plain local calculation wins if both are
	 * somehow selected. For example, if the user ticks only the ancestor box, Localflag becomes
	 * false, LocalAncestorflag becomes true, and the local box is greyed out. Unticking it again
	 * reaches the last branch, which clears both flags and enables both boxes.
	 */
	private void takeOrder(){
		
		if(jCheckBoxLocalCalculation.isSelected()){
			
			myMA.Localflag=true;
			myMA.LocalAncestorflag=false;
			
			jCheckBoxLocalCalculationAncestor.setEnabled(false);
		
		} else if (jCheckBoxLocalCalculationAncestor.isSelected()) {
			
			myMA.Localflag=false;
			myMA.LocalAncestorflag=true;
			
			jCheckBoxLocalCalculation.setEnabled(false);

		} else {
			myMA.Localflag=false;
			myMA.LocalAncestorflag=false;
			
			jCheckBoxLocalCalculationAncestor.setEnabled(true);
			jCheckBoxLocalCalculation.setEnabled(true);
		}	
		}

	/**
	 * Calls itself again each time both checks return true, so it repeats until one of them
	 * returns false.
	 */
	@Override
	public void resizeContents() {
		if (preResizeCodeProcessing()) {
			if (postResizeProcessing()) {
				resizeContents();
			}
		}
	}

	/**
	 * Adds no behaviour; the superclass makes the decision.
	 */
	protected boolean isDifferent() {
		return super.isDifferent();
	}

	/**
	 * First turns each text value into a string that is known to parse, then compares it with the
	 * model, fires events and stores it. Always returns true, because bad input is replaced rather
	 * than rejected.
	 */
	protected boolean applyButtonPressed() {

		// make sure ranked sample size is OK
		GUIComponent.validateTextFieldForNumber(jTextFieldRankedSampleSize);
		String rss = jTextFieldRankedSampleSize.getText();
		try {
			// A negative or unparsable sample size falls back to 5, and the field is updated so
			// the user sees it; for example "-3" becomes "5". After this, rss always parses.
			int tmp = Integer.parseInt(rss);
			if (tmp < 0) {
				rss = "5";
				jTextFieldRankedSampleSize.setText(rss);
			}
		} catch (NumberFormatException nfe) {
			rss = "5";
			jTextFieldRankedSampleSize.setText(rss);
		}

		GUIComponent.validateTextFieldForNumber(
				jTextFieldDDEvidenceTolPercent);
		String ddet = jTextFieldDDEvidenceTolPercent.getText();
		// One leading minus is dropped before parsing, so "-2.5" is stored as 2.5 while the field
		// keeps showing "-2.5". Only a value such as "--2", which still parses as negative, falls
		// back to 1.0.
		if (!ddet.isEmpty() && ddet.charAt(0) == '-') {
			ddet = ddet.substring(1);
		}
		try {
			double tmp = Double.parseDouble(ddet);
			if (tmp < 0) {
				ddet = "1.0";
				jTextFieldDDEvidenceTolPercent.setText(ddet);
			}
		} catch (NumberFormatException nfe) {
			ddet = "1.0";
			jTextFieldDDEvidenceTolPercent.setText(ddet);
		}
		
		// A blank field is not validated, since validation would turn it into "0"
		String ddni = jTextFieldDDTestIterationNumber.getText().trim();
		if (!ddni.isEmpty()) {
			GUIComponent.validateTextFieldForNumber(
					jTextFieldDDTestIterationNumber);
			ddni = jTextFieldDDTestIterationNumber.getText();
		}
		// A blank field fails to parse here and is left blank on purpose; it is mapped to -1
		// further down.
		try {
			int tmp = Integer.parseInt(ddni);
			if (tmp < 0) {
				ddni = "25";
				jTextFieldDDTestIterationNumber.setText(ddni);
			}
		} catch (NumberFormatException nfe) {
			// a blank field is kept for the default
			if (!ddni.isEmpty()) {
				ddni = "25";
				jTextFieldDDTestIterationNumber.setText(ddni);
			}
		}
		
		
		GUIComponent.validateTextFieldForNumber(
				jTextFieldDDEntropyConvergence);
		String ddec = jTextFieldDDEntropyConvergence.getText();
		// Same handling as the evidence tolerance, with a fallback of 0.5; for example "-0.2" is
		// stored as 0.2.
		if (!ddec.isEmpty() && ddec.charAt(0) == '-') {
			ddec = ddec.substring(1);
		}
		try {
			double tmp = Double.parseDouble(ddec);
			if (tmp < 0.0) {
				ddec = "0.5";
				jTextFieldDDEntropyConvergence.setText(ddec);
			}
		} catch (NumberFormatException nfe) {
			ddec = "0.5";
			jTextFieldDDEntropyConvergence.setText(ddec);
		}
		
		boolean sl = jCheckBoxSimulationLogging.isSelected();
		boolean tails = jCheckBoxSimulationTails.isSelected();
		// An event fires only when tails really changed. This one sets SensitivityAnalysisDialog's
		// flag, while the others set MultivariateAnalysisDialog's. The model's own value is
		// written only later, after the event.
		if (tails != model.isSimulationTails()) {
			java.util.List eventAttributes = new ArrayList();
			eventAttributes.add(new Boolean(tails));
			SensitivityAnalysisDialog.simulationSettingsChanged = true;
			model.fireModelChangedEvent(model,
					ModelEvent.DISCRETIZE_TAILS, eventAttributes);
		}
		
		// This parse cannot throw, since rss either parsed above or was reset to "5"; the same
		// holds for ddet and ddec below.
		int newRSValue = Integer.parseInt(rss);
		if (newRSValue != model.getRankedSampleSize()) {
			// The ranked size is stored before its event fires, so listeners read the new value.
			// Evidence tolerance and convergence are stored after their events, so listeners to
			// those events still read the old model value.
			model.setRankedSampleSize(newRSValue);
			java.util.List eventAttributes = new ArrayList();
			eventAttributes.add(new Integer(newRSValue));
			MultivariateAnalysisDialog.simulationSettingsChanged = true;
			model.fireModelChangedEvent(model,
					ModelEvent.RANKED_SAMPLE_SIZE_CHANGED, eventAttributes);
		}
		
		double newDDETValue = Double.parseDouble(ddet);
		if (newDDETValue != model.getSimulationEvidenceTolerancePercent()) {
			java.util.List eventAttributes = new ArrayList();
			eventAttributes.add(new Double(newDDETValue));
			MultivariateAnalysisDialog.simulationSettingsChanged = true;
			model.fireModelChangedEvent(model, ModelEvent.EVIDENCE_TOLERANCE_PERCENTAGE_CHANGED, eventAttributes);
		} model.setSimulationEvidenceTolerancePercent(newDDETValue);
		
		double newValue = Double.parseDouble(ddec);
		if (newValue != model.getSimulationEntropyConvergenceTolerance()) {
			List eventAttributes = new ArrayList();
			eventAttributes.add(new Double(newValue));
			MultivariateAnalysisDialog.simulationSettingsChanged = true; model.fireModelChangedEvent(model, ModelEvent.CONVERGENCE_THRESHOLD_CHANGED, eventAttributes);
		} model.setSimulationEntropyConvergenceTolerance(newValue);
		
		// A blank iteration field becomes -1, which configureForObject turns back into a blank. So
		// blank, meaning the default, is stored as -1 and shown again as blank.
		if (ddni.equalsIgnoreCase("")) {
			ddni = "-1";
		}
		int newDDNIValue = Integer.parseInt(ddni);
		if (newDDNIValue != model.getSimulationNoOfIterations()) {
			java.util.List eventAttributes = new ArrayList();
			eventAttributes.add(new Integer(newDDNIValue));
			MultivariateAnalysisDialog.simulationSettingsChanged = true;
			model.fireModelChangedEvent(model,
					ModelEvent.NUM_ITERATIONS_CHANGED, eventAttributes);
		}
		model.setSimulationNoOfIterations(newDDNIValue);
		model.setSimulationTails(tails);
		model.setSimulationLogging(sl);

		// Clearing first stops repeated applies from adding entries twice. The five entries go in
		// by position, in the order the trailing comments mark.
		myMA.MultivariateSimulationSettings.clear();		
		myMA.MultivariateSimulationSettings.add(newValue);	// Convergence Threshold 
		myMA.MultivariateSimulationSettings.add(newDDETValue);	// Evidence Tolerance
		myMA.MultivariateSimulationSettings.add(sl);	// Simulation Logging
		myMA.MultivariateSimulationSettings.add(newDDNIValue);	// No of iterations
		myMA.MultivariateSimulationSettings.add(newRSValue);	// Sample Size
		
		// Set on every apply, even when no value changed.
		myMA.simulationSettingsChanged=true;
		
		return true;
	}

	/**
	 * Copies the model's current values into the widgets; the local-calculation checkboxes are not
	 * touched here.
	 */
	public void configureForObject() {

		String rss = String.valueOf(model.getRankedSampleSize());
		String ddet = String.valueOf(
				model.getSimulationEvidenceTolerancePercent());
		String ddec = String.valueOf(
				model.getSimulationEntropyConvergenceTolerance());
		String ddni = String.valueOf(model.getSimulationNoOfIterations());

		boolean sl = model.isSimulationLogging();
		boolean tails = model.isSimulationTails();

		jTextFieldDDEvidenceTolPercent.setText(ddet);
		jTextFieldDDEntropyConvergence.setText(ddec);
		jTextFieldRankedSampleSize.setText(rss);

		jCheckBoxSimulationTails.setSelected(tails);
		// -1 in the model means no explicit iteration cap, so it is shown as an empty field.
		if (ddni.equalsIgnoreCase("-1")) {
			ddni = "";
		}
		jTextFieldDDTestIterationNumber.setText(ddni);
		jCheckBoxSimulationLogging.setSelected(sl);

	}

	/**
	 * Stacks one row per setting, starting 30 pixels down and moving down by TOGGLE_BUTTON_SIZE +
	 * BUFFER for each row. The integer fields are filtered with (false, false) and the two
	 * tolerance fields with (true, true).
	 */
	public void jbInit() {


		super.jbInit();

		int nexttop = 30;

		setUpLabel(this, jLabelDDTestIterationNumber,
				nexttop);
		setUpTextFeild(this, jTextFieldDDTestIterationNumber,
				nexttop);
		jTextFieldDDTestIterationNumber.setToolTipText(
				"Maximum Number of Simulation iterations. (Leave blank for default)");
		filterTextFieldNumerically(
				jTextFieldDDTestIterationNumber, false, false);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

		setUpLabel(this, jLabelDDEntropyConvergence,
				nexttop);
		setUpTextFeild(this, jTextFieldDDEntropyConvergence,
				nexttop);
		jTextFieldDDEntropyConvergence.setToolTipText(
				"Tolerance for determining if the " + "relative sum entropy is converging.");
		filterTextFieldNumerically(
				jTextFieldDDEntropyConvergence, true, true);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

		setUpLabel(this,
				jLabelDDEvidenceTolPercent,
				nexttop);
		setUpTextFeild(this,
				jTextFieldDDEvidenceTolPercent,
				nexttop);
		jTextFieldDDEvidenceTolPercent
				.setToolTipText("Percentage tolerance for simulation evidence");
		filterTextFieldNumerically(
				jTextFieldDDEvidenceTolPercent, true, true);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;


		setUpLabel(this, jLabelRankedSampleSize,
				nexttop);
		setUpTextFeild(this, jTextFieldRankedSampleSize,
				nexttop);
		jTextFieldRankedSampleSize
				.setToolTipText("Number of samples for ranked nodes");
		filterTextFieldNumerically(
				jTextFieldRankedSampleSize, false, false);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

		setUpLabel(this, jLabelSimulationTails,
				nexttop);
		setUpCheckBox(this, jCheckBoxSimulationTails);
		// Each checkbox is a square of TOGGLE_BUTTON_SIZE, placed BUFFER pixels to the right of
		// its label's right edge, on the same row.
		jCheckBoxSimulationTails.reshape(
				getRight(jLabelSimulationTails) + BUFFER, nexttop,
				TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

		setUpLabel(this, jLabelSimulationLogging,
				nexttop);
		setUpCheckBox(this, jCheckBoxSimulationLogging);
		jCheckBoxSimulationLogging.reshape(
				getRight(jLabelSimulationLogging) + BUFFER, nexttop,
				TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

		setUpLabel(this, jLabelLocalCalculation,
				nexttop);
		setUpCheckBox(this, jCheckBoxLocalCalculation);
		jCheckBoxLocalCalculation.reshape(
				getRight(jLabelLocalCalculation) + BUFFER, nexttop,
				TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

		setUpLabel(this, jLabelLocalCalculationAncestor,
				nexttop);
		setUpCheckBox(this, jCheckBoxLocalCalculationAncestor);
		jCheckBoxLocalCalculationAncestor.reshape(
				getRight(jLabelLocalCalculationAncestor) + BUFFER, nexttop,
				TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
		
	}

	
	/**
	 * Drops only the model reference; the analyzer reference in myMA is kept.
	 */
	public void destroy() {
		this.model = null;
		
	}
	


}
