/*
 * Edits a Model's simulation parameters: iteration limit, convergence tolerance, evidence
 * tolerance percentage, ranked-node sample size, and flags for tails, simulation logging and
 * parameter-learning logging. configureForObject copies the model's values into the controls, and
 * an iteration count of -1 is shown as a blank field. applyButtonPressed validates each text field
 * and writes a fixed fallback back into any field holding a bad value. It then compares each value
 * with the model's current one, fires a ModelEvent carrying the new value when they differ, and
 * stores values through the model's setters. The constructor runs layout, then loading, then
 * saveConfig, in that order.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelEvent;

/**
 * Plug-in for setting simulation properties
 */
public class PluginSimulationSettings extends GenericDialogPluginGC {

	/**
	 * Both configureForObject and applyButtonPressed read this model, and destroy sets it to null,
	 * so neither may run after destroy.
	 */
	Model model = null;

	JLabel jLabelDDTestIterationNumber = new JLabel("Maximum Number of Iterations "
			+ DOTTEDBUFFER);

	JTextField jTextFieldDDTestIterationNumber = new JTextField();

	JLabel jLabelDDEntropyConvergence = new JLabel("Simulation Convergence "
			+ DOTTEDBUFFER);

	JTextField jTextFieldDDEntropyConvergence = new JTextField();

	JLabel jLabelDDEvidenceTolPercent = new JLabel("Evidence Tolerance (%) "
			+ DOTTEDBUFFER);

	JTextField jTextFieldDDEvidenceTolPercent = new JTextField();

	JLabel jLabelRankedSampleSize = new JLabel("Sample Size for Ranked Nodes "
			+ DOTTEDBUFFER);

	JTextField jTextFieldRankedSampleSize = new JTextField();

	JLabel jLabelSimulationTails = new JLabel("Discretize Tails? "
			+ DOTTEDBUFFER);

	JCheckBox jCheckBoxSimulationTails = new JCheckBox();

	JLabel jLabelSimulationLogging = new JLabel("Enable Simulation Logging? "
			+ DOTTEDBUFFER);

	JCheckBox jCheckBoxSimulationLogging = new JCheckBox();

	JLabel jLabelEMLogging = new JLabel("Enable Parameter Learning Logging? "
			+ DOTTEDBUFFER);
	
	JCheckBox jCheckBoxEMLogging = new JCheckBox();

	
	public PluginSimulationSettings(Model model) {
		this.model = model;
		icon = new ImageIcon(PluginGraph.class
				.getResource("images/simulationsettings.gif"));
		rollOverIcon = new ImageIcon(PluginGraph.class
				.getResource("images/simulationsettings.gif"));
		setTitle("Simulation Settings");
		jbInit();
		this.configureForObject();
		saveConfig();
	}

	@Override
	public void resizeContents() {
		if (preResizeCodeProcessing() && postResizeProcessing())
			resizeContents();
	}

	@Override
	protected boolean isDifferent() {
		boolean toreturn = super.isDifferent();
		return toreturn;
	}

	@Override
	protected boolean applyButtonPressed() {

		// A negative or unparsable sample size falls back to "5". For example, "abc" becomes 5.
		GUIComponent.validateTextFieldForNumber(jTextFieldRankedSampleSize);
		String rss = jTextFieldRankedSampleSize.getText();
		try {
			int tmp = Integer.parseInt(rss);
			if (tmp < 0) {
				rss = "5";
				jTextFieldRankedSampleSize.setText(rss);
			}
		} catch (NumberFormatException nfe) {
			rss = "5";
			jTextFieldRankedSampleSize.setText(rss);
		}

		GUIComponent.validateTextFieldForNumber(jTextFieldDDEvidenceTolPercent);
		String ddet = jTextFieldDDEvidenceTolPercent.getText();
		// A leading minus is stripped here, so the later tmp < 0 branch is reached only through
		// other parse results. For example, "-2.5" becomes 2.5. An empty field is left as it is
		// and falls back to "1.0" below.
		if (ddet.startsWith("-")) {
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
		if (!jTextFieldDDTestIterationNumber.getText().trim().isEmpty())
			GUIComponent.validateTextFieldForNumber(jTextFieldDDTestIterationNumber);
		// Negative or unparsable iteration counts fall back to "25". A blank field is kept, so
		// the later check turns it into "-1".
		String ddni = jTextFieldDDTestIterationNumber.getText().trim();
		try {
			int tmp = Integer.parseInt(ddni);
			if (tmp < 0) {
				ddni = "25";
				jTextFieldDDTestIterationNumber.setText(ddni);
			}
		} catch (NumberFormatException nfe) {
			// Only non-blank unparsable text is replaced with "25". A blank field stays blank
			// here.
			if (!ddni.isEmpty()) {
				ddni = "25";
				jTextFieldDDTestIterationNumber.setText(ddni);
			}
		}

		GUIComponent.validateTextFieldForNumber(jTextFieldDDEntropyConvergence);
		String ddec = jTextFieldDDEntropyConvergence.getText();
		// Same minus stripping as the evidence tolerance: "-0.3" becomes 0.3, and an empty field
		// falls back to "0.5" below.
		if (ddec.startsWith("-")) {
			ddec = ddec.substring(1);
		}
		try {
			double tmp = Double.parseDouble(ddec);
			if (tmp < 0) {
				ddec = "0.5";
				jTextFieldDDEntropyConvergence.setText(ddec);
			}
		} catch (NumberFormatException nfe) {
			ddec = "0.5";
			jTextFieldDDEntropyConvergence.setText(ddec);
		}
		
		// All checkbox states are captured before any model event is fired.
		boolean sl = jCheckBoxSimulationLogging.isSelected();
		boolean tails = jCheckBoxSimulationTails.isSelected();
		boolean logging = jCheckBoxSimulationLogging.isSelected();
		boolean eml = jCheckBoxEMLogging.isSelected();
		// The logging and tails events fire only when the checkbox differs from the model. The
		// model flags themselves are set by the setters at the end of this method.
		if (logging != model.isSimulationLogging()) {
			List eventAttributes = new ArrayList();
			eventAttributes.add(new Boolean(logging));
			model.fireModelChangedEvent(model, ModelEvent.SIM_LOGGING,
					eventAttributes);
		}
		if(tails != model.isSimulationTails()) {
			List eventAttributes = new ArrayList();
			eventAttributes.add(new Boolean(tails));
			model.fireModelChangedEvent(model, ModelEvent.DISCRETIZE_TAILS,
					eventAttributes);
		}
		// This parse cannot fail: rss either parsed successfully above or was replaced with "5".
		int newRSValue = Integer.parseInt(rss);
		if (newRSValue != model
				.getRankedSampleSize()) {
			// The sample size is stored only when it changed, and it is stored before its event
			// fires. The other numeric values are stored after their events, and are stored
			// whether or not they changed.
			model.setRankedSampleSize(newRSValue);
			List eventAttributes = new ArrayList();
			eventAttributes.add(new Integer(newRSValue));
			model.fireModelChangedEvent(model,
					ModelEvent.RANKED_SAMPLE_SIZE_CHANGED, eventAttributes);
		}
		double newDDETValue = Double.parseDouble(ddet);
		// The doubles are compared exactly, so any difference fires the event. For example, 1.0
		// against 1.00001 fires it.
		if (newDDETValue != model
				.getSimulationEvidenceTolerancePercent()) {
			List eventAttributes = new ArrayList();
			eventAttributes.add(new Double(newDDETValue));
			model
					.fireModelChangedEvent(model,
							ModelEvent.EVIDENCE_TOLERANCE_PERCENTAGE_CHANGED,
							eventAttributes);
		}
		model.setSimulationEvidenceTolerancePercent(newDDETValue);
		double newValue = Double.parseDouble(ddec);
		if (newValue != model
				.getSimulationEntropyConvergenceTolerance()) {
			List eventAttributes = new ArrayList();
			eventAttributes.add(new Double(newValue));
			model.fireModelChangedEvent(model,
					ModelEvent.CONVERGENCE_THRESHOLD_CHANGED, eventAttributes);
		}
		model.setSimulationEntropyConvergenceTolerance(newValue);
		// A blank field maps back to -1, which mirrors configureForObject. A model holding -1
		// shows a blank field, and applying that blank field gives -1 again, so no event fires.
		if (ddni.equalsIgnoreCase("")) {
			ddni = "-1";
		}
		int newDDNIValue = Integer.parseInt(ddni);
		if (newDDNIValue != model
				.getSimulationNoOfIterations()) {
			List eventAttributes = new ArrayList();
			eventAttributes.add(new Integer(newDDNIValue));
			model.fireModelChangedEvent(model,
					ModelEvent.NUM_ITERATIONS_CHANGED, eventAttributes);
		}
		model.setSimulationNoOfIterations(newDDNIValue);
		model.setSimulationLogging(sl);
		model.setEMLogging(eml);
		model.setSimulationTails(tails);
		return true;
	}

	@Override
	public void configureForObject() {
		String rss = String.valueOf(model
				.getRankedSampleSize());
		String ddet = String.valueOf(model
				.getSimulationEvidenceTolerancePercent());
		String ddec = String.valueOf(model
				.getSimulationEntropyConvergenceTolerance());
		String ddni = String.valueOf(model.getSimulationNoOfIterations());
		boolean sl = model.isSimulationLogging();
		// s2 holds the tails flag.
		boolean s2 = model.isSimulationTails();
		boolean eml = model.isEMLogging();
		jTextFieldDDEvidenceTolPercent.setText(ddet);
		jTextFieldDDEntropyConvergence.setText(ddec);
		jTextFieldRankedSampleSize.setText(rss);
		// A stored -1 is shown as an empty field, which matches the tooltip's advice to leave the
		// field blank for the default.
		if (ddni.equalsIgnoreCase("-1"))
			ddni = "";
		jTextFieldDDTestIterationNumber.setText(ddni);
		jCheckBoxSimulationLogging.setSelected(sl);
		jCheckBoxSimulationTails.setSelected(s2);
		jCheckBoxEMLogging.setSelected(eml);
	}

	@Override
	public void jbInit() {
		super.jbInit();
		// Rows start at y = 30, and each row moves down by TOGGLE_BUTTON_SIZE + BUFFER. The label
		// and its field share a row.
		int nexttop = 30;
		setUpLabel(this, jLabelDDTestIterationNumber, nexttop);
		setUpTextFeild(this, jTextFieldDDTestIterationNumber, nexttop);
		jTextFieldDDTestIterationNumber
				.setToolTipText("Maximum Number of Simulation iterations. (Leave blank for default)");
		filterTextFieldNumerically(jTextFieldDDTestIterationNumber,false,false);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

		setUpLabel(this, jLabelDDEntropyConvergence, nexttop);
		setUpTextFeild(this, jTextFieldDDEntropyConvergence, nexttop);
		jTextFieldDDEntropyConvergence
				.setToolTipText("Tolerance for determining if the relative sum entropy is converging.");
		filterTextFieldNumerically(jTextFieldDDEntropyConvergence,true,true);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

		setUpLabel(this, jLabelDDEvidenceTolPercent, nexttop);
		setUpTextFeild(this, jTextFieldDDEvidenceTolPercent, nexttop);
		jTextFieldDDEvidenceTolPercent
				.setToolTipText("Percentage tolerance for simulation evidence");
		filterTextFieldNumerically(jTextFieldDDEvidenceTolPercent,true,true);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

		setUpLabel(this, jLabelRankedSampleSize, nexttop);
		setUpTextFeild(this, jTextFieldRankedSampleSize, nexttop);
		jTextFieldRankedSampleSize
				.setToolTipText("Number of samples for ranked nodes");
		filterTextFieldNumerically(jTextFieldRankedSampleSize,false,false);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

		setUpLabel(this, jLabelSimulationTails, nexttop);
		setUpCheckBox(this, jCheckBoxSimulationTails);
		// Each checkbox is a square of TOGGLE_BUTTON_SIZE, placed BUFFER to the right of its
		// label's right edge on the same row.
		jCheckBoxSimulationTails.reshape(getRight(jLabelSimulationTails)
				+ BUFFER, nexttop, TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

		setUpLabel(this, jLabelSimulationLogging, nexttop);
		setUpCheckBox(this, jCheckBoxSimulationLogging);
		jCheckBoxSimulationLogging.reshape(getRight(jLabelSimulationLogging)
				+ BUFFER, nexttop, TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

		setUpLabel(this, jLabelEMLogging, nexttop);
		setUpCheckBox(this, jCheckBoxEMLogging);
		jCheckBoxEMLogging.reshape(getRight(jLabelEMLogging)	+ BUFFER, nexttop, TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
	}

	@Override
	public void destroy() {
		// Only the model reference is cleared. The controls are left in place.
		model = null;
	}
}
