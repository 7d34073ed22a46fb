/*
 * Swing settings panel that edits a model's simulation parameters and passes them to a
 * multivariate analyzer. The constructor lays out the rows, loads the current values from the
 * model and turns local calculation on. The two local-calculation check boxes set flags on the
 * analyzer directly, through the action listener. On apply, each text field is checked and
 * repaired to a default, and each changed value fires a model event. The model setters are then
 * called, and the values are copied into the analyzer's settings list.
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
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelEvent;

public class PluginMultivariateSimulationSettings extends GenericDialogPluginGC implements ActionListener {

	/**
	 * Source of the values shown by configureForObject and target of the values written on apply;
	 * nulled by destroy, so neither method may run after that.
	 */
	Model model = null;

	JLabel jLabelDDTestIterationNumber = new JLabel("Maximum Number of Iterations " + DOTTEDBUFFER);
	JTextField jTextFieldDDTestIterationNumber = new JTextField();
	JLabel jLabelDDEntropyConvergence = new JLabel("Simulation Convergence " + DOTTEDBUFFER);
	JTextField jTextFieldDDEntropyConvergence = new JTextField();
	JLabel jLabelDDEvidenceTolPercent = new JLabel("Evidence Tolerance (%) " + DOTTEDBUFFER);
	JTextField jTextFieldDDEvidenceTolPercent = new JTextField();

	JLabel jLabelRankedSampleSize = new JLabel("Sample Size for Ranked Nodes " + DOTTEDBUFFER);
	JTextField jTextFieldRankedSampleSize = new JTextField();

	JLabel jLabelSimulationLogging = new JLabel("Enable Simulation Logging? " + DOTTEDBUFFER);
	JCheckBox jCheckBoxSimulationLogging = new JCheckBox();

	JLabel jLabelLocalCalculation = new JLabel("Enable Local Calculation? " + DOTTEDBUFFER);
	JCheckBox jCheckBoxLocalCalculation = new JCheckBox();

	JLabel jLabelLocalCalculationAncestor = new JLabel("Enable Local Calculation with Ancestors? " + DOTTEDBUFFER);
	JCheckBox jCheckBoxLocalCalculationAncestor = new JCheckBox();
	
	JLabel jLabelTargetSampleSize = new JLabel("Percentage of target states " + DOTTEDBUFFER);
	JTextField jTextFieldTargetSampleSize = new JTextField();

	
	/**
	 * Analyzer whose local-calculation flags, settings list and change flag this panel writes.
	 */
	MultivariateAnalyzer myMA;

	public PluginMultivariateSimulationSettings(Model model, MultivariateAnalyzer myMA) {
		this.model = model;
		this.myMA =myMA;
		icon = new ImageIcon(PluginGraph.class.getResource("images/simulationsettings.gif"));
		rollOverIcon = new ImageIcon(PluginGraph.class.getResource("images/simulationsettings.gif"));
		setTitle("Simulation Settings");
		
		jbInit();

		// Listeners are attached after jbInit so the boxes exist, and before the programmatic
		// setSelected below, which does not fire actionPerformed; takeOrder is therefore called
		// after it to set the analyzer flags to match.
		jCheckBoxLocalCalculation.addActionListener(this);
		jCheckBoxLocalCalculationAncestor.addActionListener(this);
		
		configureForObject();
		
		// Selecting the box in code fires no action event, so the analyzer flags stay stale until
		// takeOrder runs below.
		jCheckBoxLocalCalculation.setSelected(true);
		jCheckBoxLocalCalculationAncestor.setEnabled(false);
		takeOrder();
		
		saveConfig();
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		takeOrder();
	}
	
	/**
	 * Keeps the local calculation flags of the analyzer in step with the two
	 * mutually exclusive check boxes.
	 */
	private void takeOrder(){


		// The boxes are kept exclusive by disabling the other box, not by deselecting it. While
		// local calculation is ticked, the ancestor box cannot be ticked, so clearing local
		// calculation falls through to the last branch, which re-enables both boxes.
		if (jCheckBoxLocalCalculation.isSelected()) {
			myMA.Localflag=true;
			myMA.LocalAncestorflag=false;
			jCheckBoxLocalCalculationAncestor.setEnabled(false);
		}else if (jCheckBoxLocalCalculationAncestor.isSelected()) {
				myMA.Localflag=false;
				myMA.LocalAncestorflag=true;
				jCheckBoxLocalCalculation.setEnabled(false);
		}else{
			myMA.Localflag=false;
			myMA.LocalAncestorflag=false;
			jCheckBoxLocalCalculationAncestor.setEnabled(true);
			jCheckBoxLocalCalculation.setEnabled(true);
		}
	}

	@Override
	public void resizeContents() {
		// Resizing repeats only while both the pre- and post-resize checks return true.
		if (preResizeCodeProcessing()) {
			if (postResizeProcessing())
				resizeContents();
		}
	}

	@Override
	protected boolean isDifferent() {
		boolean toreturn = super.isDifferent();
		return toreturn;
	}

	@Override
	protected boolean applyButtonPressed() {
		
		
		// An empty, non-numeric or negative ranked sample size falls back to "5", and the default
		// is written back into the field so the user sees it.
		GUIComponent.validateTextFieldForNumber(jTextFieldRankedSampleSize);
		String rss = jTextFieldRankedSampleSize.getText();
		try {
			int tmp = Integer.parseInt(rss);
			if (tmp < 0) {
				rss = "5";
				jTextFieldRankedSampleSize.setText(rss);
			}
		}catch(NumberFormatException nfe) {
			// User has entered in a non integer
			rss = "5";
			jTextFieldRankedSampleSize.setText(rss);
		}

		GUIComponent.validateTextFieldForNumber(jTextFieldDDEvidenceTolPercent);
		String ddet = jTextFieldDDEvidenceTolPercent.getText();
		// Only one leading minus is stripped, and the stripped text is not written back. "-2.5" is
		// applied as 2.5 while the field still shows "-2.5". "--3" becomes "-3", parses as
		// negative and is reset to "1.0".
		if (!ddet.isEmpty() && ddet.charAt(0) == '-')
			ddet = ddet.substring(1); // Remove any leading -
		try {
			double tmp = Double.parseDouble(ddet);
			if (tmp < 0) {
				ddet = "1.0";
				jTextFieldDDEvidenceTolPercent.setText(ddet);
			}
		}catch(NumberFormatException nfe) {
			// User has entered in a non double
			ddet = "1.0";
			jTextFieldDDEvidenceTolPercent.setText(ddet);
		}

		// A blank field is not validated, since validation would turn it into "0"
		String ddni = jTextFieldDDTestIterationNumber.getText().trim();
		if (!ddni.isEmpty()) {
			GUIComponent.validateTextFieldForNumber(jTextFieldDDTestIterationNumber);
			ddni = jTextFieldDDTestIterationNumber.getText();
		}
		try {
			int tmp = Integer.parseInt(ddni);
			// A negative count such as "-4" is replaced by "25", while a non-numeric, non-blank
			// entry also ends up as "25" through the catch.
			if (tmp < 0) {
				ddni = "25";
				jTextFieldDDTestIterationNumber.setText(ddni);
			}
		}catch(NumberFormatException nfe) {
			// User has entered in a non integer; a blank field is kept for the default
			if (!ddni.isEmpty()) {
				ddni = "25";
				jTextFieldDDTestIterationNumber.setText(ddni);
			}
		}


		// Same repair as the evidence tolerance, with "0.5" as the default.
		GUIComponent.validateTextFieldForNumber(jTextFieldDDEntropyConvergence);
		String ddec = jTextFieldDDEntropyConvergence.getText();
		if (!ddec.isEmpty() && ddec.charAt(0) == '-')
			ddec = ddec.substring(1); // Remove any leading -
		try {
			double tmp = Double.parseDouble(ddec);
			if (tmp < 0) {
				ddec = "0.5";
				jTextFieldDDEntropyConvergence.setText(ddec);
			}
		}catch(NumberFormatException nfe) {
			// User has entered in a non double
			ddec = "0.5";
			jTextFieldDDEntropyConvergence.setText(ddec);
		}
		
		boolean sl = jCheckBoxSimulationLogging.isSelected();
		
		// rss is known to parse here, because every failing case above replaced it with "5".
		int newRSValue = Integer.parseInt(rss);
		// Values are compared exactly with !=, so an unchanged setting fires no event and leaves
		// the dialog's static change flag alone. This setting is written before its event fires.
		// The three below fire their event first and call the setter afterwards, whether or not
		// the value changed.
		if (newRSValue != model.getRankedSampleSize()) {
			model.setRankedSampleSize(newRSValue);
			// Notify listeners of this change
			List eventAttributes = new ArrayList();
			eventAttributes.add(new Integer(newRSValue));
			MultivariateAnalysisDialog.simulationSettingsChanged = true;
			model.fireModelChangedEvent(model, ModelEvent.RANKED_SAMPLE_SIZE_CHANGED, eventAttributes);
		}


		double newDDETValue = Double.parseDouble(ddet);
		if (newDDETValue != model.getSimulationEvidenceTolerancePercent()) {
			List eventAttributes = new ArrayList();
			eventAttributes.add(new Double(newDDETValue));
			MultivariateAnalysisDialog.simulationSettingsChanged = true;
			model.fireModelChangedEvent(model, ModelEvent.EVIDENCE_TOLERANCE_PERCENTAGE_CHANGED, eventAttributes);
		}
		model.setSimulationEvidenceTolerancePercent(newDDETValue);


		double newValue = Double.parseDouble(ddec);
		if (newValue != model.getSimulationEntropyConvergenceTolerance()) {
			List eventAttributes = new ArrayList();
			eventAttributes.add(new Double(newValue));
			MultivariateAnalysisDialog.simulationSettingsChanged = true;
			model.fireModelChangedEvent(model, ModelEvent.CONVERGENCE_THRESHOLD_CHANGED, eventAttributes);
		}
		model.setSimulationEntropyConvergenceTolerance(newValue);

		// The -1 sentinel stores "no limit"; configureForObject maps it back to a blank field.
		if (ddni.equalsIgnoreCase("") ) {
			ddni = "-1";
		} 
		int newDDNIValue = Integer.parseInt(ddni);
		if (newDDNIValue != model.getSimulationNoOfIterations()) {
			List eventAttributes = new ArrayList();
			eventAttributes.add(new Integer(newDDNIValue));
			MultivariateAnalysisDialog.simulationSettingsChanged = true;
			model.fireModelChangedEvent(model, ModelEvent.NUM_ITERATIONS_CHANGED, eventAttributes);
		}
		model.setSimulationNoOfIterations(newDDNIValue); 


		// Logging is written to the model without a change event and without setting the dialog's
		// change flag.
		model.setSimulationLogging(sl);


		// Hand the new settings to the analyzer
		myMA.MultivariateSimulationSettings.clear();
		myMA.MultivariateSimulationSettings.add(newValue);
		myMA.MultivariateSimulationSettings.add(newDDETValue);
		myMA.MultivariateSimulationSettings.add(sl);
		myMA.MultivariateSimulationSettings.add(newDDNIValue);
		myMA.MultivariateSimulationSettings.add(newRSValue);
		// Set on every apply, even when nothing changed, unlike the static dialog flag above.
		myMA.simulationSettingsChanged=true;
		
		// Apply always succeeds; bad input is repaired rather than rejected.
		return true;
	}

	@Override
	public void configureForObject() {
		// The local-calculation check boxes are not loaded from the model; their state lives only
		// in the analyzer flags set by takeOrder.
		String rss = String.valueOf(model.getRankedSampleSize());
		String ddet = String.valueOf(model.getSimulationEvidenceTolerancePercent());
		String ddec = String.valueOf(model.getSimulationEntropyConvergenceTolerance());
		String ddni = String.valueOf(model.getSimulationNoOfIterations());
		boolean sl = model.isSimulationLogging();

		jTextFieldDDEvidenceTolPercent.setText(ddet);
		jTextFieldDDEntropyConvergence.setText(ddec);
		jTextFieldRankedSampleSize.setText(rss);
		// An iteration count of -1 (no limit) is shown as an empty field, matching the tooltip's
		// "leave blank for default".
		if (ddni.equalsIgnoreCase("-1")) {
			ddni = "";
		}
		jTextFieldDDTestIterationNumber.setText(ddni);
		jCheckBoxSimulationLogging.setSelected(sl);
	}

	@Override
	public void jbInit() {
		super.jbInit();

		// Each row sits TOGGLE_BUTTON_SIZE + BUFFER below the previous one, starting 30 pixels
		// down.
		int nexttop = 30;

		GenericDialogPluginGC.setUpLabel(this, jLabelDDTestIterationNumber, nexttop);
		GenericDialogPluginGC.setUpTextFeild(this, jTextFieldDDTestIterationNumber, nexttop);
		jTextFieldDDTestIterationNumber.setToolTipText("Maximum Number of Simulation iterations. (Leave blank for default)");
		// The two integer fields use the flags (false, false), while the two decimal fields use
		// (true, true).
		filterTextFieldNumerically(jTextFieldDDTestIterationNumber, false, false);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

		GenericDialogPluginGC.setUpLabel(this, jLabelDDEntropyConvergence, nexttop);
		GenericDialogPluginGC.setUpTextFeild(this, jTextFieldDDEntropyConvergence, nexttop);
		jTextFieldDDEntropyConvergence.setToolTipText("Tolerance for determining if the relative sum entropy is converging.");
		filterTextFieldNumerically(jTextFieldDDEntropyConvergence, true, true);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

		GenericDialogPluginGC.setUpLabel(this, jLabelDDEvidenceTolPercent, nexttop);
		GenericDialogPluginGC.setUpTextFeild(this, jTextFieldDDEvidenceTolPercent, nexttop);
		jTextFieldDDEvidenceTolPercent.setToolTipText("Percentage tolerance for simulation evidence");
		filterTextFieldNumerically(jTextFieldDDEvidenceTolPercent, true, true);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

		GenericDialogPluginGC.setUpLabel(this, jLabelRankedSampleSize, nexttop);
		GenericDialogPluginGC.setUpTextFeild(this, jTextFieldRankedSampleSize, nexttop);
		jTextFieldRankedSampleSize.setToolTipText("Number of samples for ranked nodes");
		filterTextFieldNumerically(jTextFieldRankedSampleSize, false, false);	
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;	

		GenericDialogPluginGC.setUpLabel(this, jLabelSimulationLogging, nexttop);
		GenericDialogPluginGC.setUpCheckBox(this, jCheckBoxSimulationLogging);
		// Each check box is a square of TOGGLE_BUTTON_SIZE, placed BUFFER to the right of its
		// label's right edge.
		jCheckBoxSimulationLogging.reshape(getRight(jLabelSimulationLogging) + BUFFER, nexttop, TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

		GenericDialogPluginGC.setUpLabel(this, jLabelLocalCalculation, nexttop);
		GenericDialogPluginGC.setUpCheckBox(this, jCheckBoxLocalCalculation);
		jCheckBoxLocalCalculation.reshape(getRight(jLabelLocalCalculation) + BUFFER, nexttop, TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

		GenericDialogPluginGC.setUpLabel(this, jLabelLocalCalculationAncestor, nexttop);
		GenericDialogPluginGC.setUpCheckBox(this, jCheckBoxLocalCalculationAncestor);
		jCheckBoxLocalCalculationAncestor.reshape(getRight(jLabelLocalCalculationAncestor) + BUFFER, nexttop, TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

	}

	@Override
	public void destroy() {
		// Only the model reference is released; the analyzer reference is kept.
		model = null;
	}

}
