/*
 * Lets the user edit a Model's simulation settings and passes them to the sensitivity and
 * multivariate analysers. Either constructor builds four label-and-field rows with jbInit, loads
 * the model's current values through configureForObject, and then calls saveConfig so the base
 * dialog starts from that state. On apply, applyButtonPressed checks each field and uses a default
 * for bad input. It writes the values back to the model, firing an event for each value that
 * differs, and copies them all into SensitivityAnalyser's shared settings list. The two
 * local-calculation checkboxes act through actionPerformed instead, setting static flags on both
 * analyser classes at once.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.MultivariateAnalyzer;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.SensitivityAnalyser;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.SensitivityAnalysisDialog;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelEvent;

/**
         Dialog plugin for editing the simulation settings used by the
         sensitivity and multivariate analysers.
*/

public class PluginSensitivitySimulationSettings extends GenericDialogPluginGC implements ActionListener{



    /**
     * configureForObject reads this model and applyButtonPressed writes to it, so both need it
     * non-null until destroy clears it.
     */
    Model model = null;

    /** No. of iterations */
    javax.swing.JLabel jLabelDDTestIterationNumber = new javax.swing.JLabel("Maximum Number of Iterations "+DOTTEDBUFFER);
    /**
     * A blank entry here means the default, and it is stored in the model as -1.
     */
    javax.swing.JTextField jTextFieldDDTestIterationNumber = new javax.swing.JTextField();

    /** Convergence */
    javax.swing.JLabel jLabelDDEntropyConvergence = new javax.swing.JLabel("Simulation Convergence "+DOTTEDBUFFER);
    javax.swing.JTextField jTextFieldDDEntropyConvergence = new javax.swing.JTextField();

    /** Evidence tolerance */
    javax.swing.JLabel jLabelDDEvidenceTolPercent = new javax.swing.JLabel("Evidence Tolerance (%) "+DOTTEDBUFFER);
    javax.swing.JTextField jTextFieldDDEvidenceTolPercent = new javax.swing.JTextField();

    /** Ranked Node Sample size */
    javax.swing.JLabel jLabelRankedSampleSize = new javax.swing.JLabel("Sample Size for Ranked Nodes "+DOTTEDBUFFER);
    /**
     * Negative or non-integer input is replaced with 5 on apply.
     */
    javax.swing.JTextField jTextFieldRankedSampleSize = new javax.swing.JTextField();

    /** Enable simulation logging */
    javax.swing.JLabel jLabelSimulationLogging = new javax.swing.JLabel("Enable Simulation Logging? "+DOTTEDBUFFER);
    javax.swing.JCheckBox jCheckBoxSimulationLogging = new javax.swing.JCheckBox();

    /** Enable Local calculation */
    javax.swing.JLabel jLabelLocalCalculation = new javax.swing.JLabel("Enable Local Calculation? "+DOTTEDBUFFER);
    javax.swing.JCheckBox jCheckBoxLocalCalculation = new javax.swing.JCheckBox();
    
    /** Enable calculation with ancestors */
    javax.swing.JLabel jLabelLocalCalculationAncestor = new javax.swing.JLabel("Enable Local Calculation with Ancestors? "+DOTTEDBUFFER);
    javax.swing.JCheckBox jCheckBoxLocalCalculationAncestor = new javax.swing.JCheckBox();
    
    /** Percentage of Target States */
    javax.swing.JLabel jLabelTargetSampleSize= new javax.swing.JLabel("Percentage of target states "+DOTTEDBUFFER);
    javax.swing.JTextField jTextFieldTargetSampleSize= new javax.swing.JTextField();
    
    /** Holds a handle to the sensitivity analyser */
 	SensitivityAnalyser mySA;
 	/** Holds a handle to the Multivariate analyser */
 	MultivariateAnalyzer myMA;

    /** Creates a new instance of PluginSensitivitySimulationSettings */
    public PluginSensitivitySimulationSettings(Model model, SensitivityAnalyser myArg) {
    	// Only mySA is set here, so myMA stays null for dialogs built with this constructor.
    	this.model = model;        
        this.mySA = myArg;
        // The icon is looked up relative to PluginGraph's class, not this one's.
        icon = new javax.swing.ImageIcon(PluginGraph.class.getResource("images/simulationsettings.gif"));
        rollOverIcon = new javax.swing.ImageIcon(PluginGraph.class.getResource("images/simulationsettings.gif"));
        setTitle("Simulation Settings");
        // jbInit must run before configureForObject, because the text fields have to be laid out
        // and filtered before the model's values are put into them.
        jbInit();
        jCheckBoxLocalCalculation.addActionListener(this);
		jCheckBoxLocalCalculationAncestor.addActionListener(this);
		// Configure the dialog appropriately for the model.
        configureForObject();
        // setSelected fires no ActionEvent, so takeOrder does not run here and the static analyser
        // flags are left as they were. The ancestor box is disabled by hand to match the state
        // takeOrder would give for a selected local box.
        jCheckBoxLocalCalculation.setSelected(true);
        jCheckBoxLocalCalculationAncestor.setEnabled(false);
        // And save its current configuration
        saveConfig();
    }
    
    /** Creates a new instance of PluginSensitivitySimulationSettings */
    public PluginSensitivitySimulationSettings(Model modelArg, MultivariateAnalyzer myArg) {
    	// Mirrors the other constructor but keeps the multivariate analyser, so mySA stays null
    	// here.
    	model = modelArg;        
        this.myMA = myArg;
        icon = new javax.swing.ImageIcon(PluginGraph.class.getResource("images/simulationsettings.gif"));
        rollOverIcon = new javax.swing.ImageIcon(PluginGraph.class.getResource("images/simulationsettings.gif"));
        setTitle("Simulation Settings");
        jbInit();
        jCheckBoxLocalCalculation.addActionListener(this);
		jCheckBoxLocalCalculationAncestor.addActionListener(this);
		// Configure the dialog appropriately for the model.
        configureForObject();
        jCheckBoxLocalCalculation.setSelected(true);
        jCheckBoxLocalCalculationAncestor.setEnabled(false);
        // And save its current configuration
        saveConfig();
    }
    
    
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		// Both checkboxes share this handler, so the new state is worked out from both boxes
		// together rather than from the event's source.
		takeOrder();
	}
	/**
	 * Actions to be taken when an order has been received
	 */
	private void takeOrder(){
		// The local box wins when both are ticked. For example, unticking local with ancestor
		// unticked reaches the last branch and enables both boxes. Ticking ancestor next disables
		// local. The flags are static, so they apply to every analyser instance, not just this
		// dialog's.
		if(jCheckBoxLocalCalculation.isSelected()){
			//set local calculation flag
			MultivariateAnalyzer.Localflag = true;
			MultivariateAnalyzer.LocalAncestorflag = false;
			SensitivityAnalyser.Localflag = true;
			SensitivityAnalyser.LocalAncestorflag = false;
			jCheckBoxLocalCalculationAncestor.setEnabled(false);
		}else if(jCheckBoxLocalCalculationAncestor.isSelected()){
			MultivariateAnalyzer.Localflag = false;
			MultivariateAnalyzer.LocalAncestorflag = true;
			SensitivityAnalyser.Localflag = false;
			SensitivityAnalyser.LocalAncestorflag = true;
			jCheckBoxLocalCalculation.setEnabled(false);
		}else{
			MultivariateAnalyzer.Localflag = false;
			MultivariateAnalyzer.LocalAncestorflag = false;
			SensitivityAnalyser.Localflag = false;
			SensitivityAnalyser.LocalAncestorflag = false;
			jCheckBoxLocalCalculationAncestor.setEnabled(true);
			jCheckBoxLocalCalculation.setEnabled(true);
			
		}
	}

    /** Resize the dialog to fit its contents. */
    public void resizeContents()
    {
        // The method repeats itself until either check returns false, so each pass must move the
        // layout towards a state where one of them stops.
        if (preResizeCodeProcessing())
            if (postResizeProcessing()) {
                resizeContents();
            }
    }

    /**
     * No checks of its own are added, so change detection is whatever the base dialog does with
     * the state saved by saveConfig.
     */
    protected boolean isDifferent()
    {
        // Get the component's default behaviour
        boolean toreturn = super.isDifferent();

        return toreturn;
    }

    /** Check and update the model */
    protected boolean applyButtonPressed()
    {
        // The ranked sample size must be a non-negative integer. For example, "-3" or "abc"
        // becomes "5" and is written back to the field, so the Integer.parseInt below always gets
        // a valid string.
        GUIComponent.validateTextFieldForNumber(jTextFieldRankedSampleSize);
        String rss = jTextFieldRankedSampleSize.getText();


        try {
            int tmp = Integer.parseInt(rss);
            if(tmp < 0) {
                rss = "5";
                jTextFieldRankedSampleSize.setText(rss);
            }
        } catch(NumberFormatException nfe) {
            rss = "5";
            jTextFieldRankedSampleSize.setText(rss);
        }

        // The evidence tolerance is parsed as a double. A single leading minus is dropped before
        // parsing, so "-2.5" is taken as 2.5, and text that cannot be parsed falls back to "1.0".
        GUIComponent.validateTextFieldForNumber(jTextFieldDDEvidenceTolPercent);
        String ddet = jTextFieldDDEvidenceTolPercent.getText();
        if(ddet.charAt(0) == '-' ) ddet = ddet.substring(1);
        try {
            double tmp = Double.parseDouble(ddet);
            if(tmp < 0.0) {
                ddet = "1.0";
                jTextFieldDDEvidenceTolPercent.setText(ddet);
            }
        } catch(NumberFormatException nfe) {
            ddet = "1.0";
            jTextFieldDDEvidenceTolPercent.setText(ddet);
        }

        // A blank field is not validated, since validation would turn it into "0"
        String ddni = jTextFieldDDTestIterationNumber.getText().trim();
        if (!ddni.isEmpty()) {
            GUIComponent.validateTextFieldForNumber(jTextFieldDDTestIterationNumber);
            ddni = jTextFieldDDTestIterationNumber.getText();
        }
        // A negative count becomes "25". A blank field fails to parse but is kept blank, so the
        // default handling further down can turn it into -1.
        try {
            int tmp = Integer.parseInt(ddni);
            if(tmp < 0) {
                ddni = "25";
                jTextFieldDDTestIterationNumber.setText(ddni);
            }
        } catch(NumberFormatException nfe) {
            // a blank field is kept for the default
            if (!ddni.isEmpty()) {
                ddni = "25";
                jTextFieldDDTestIterationNumber.setText(ddni);
            }
        }

        // The convergence tolerance follows the same rules as the evidence tolerance, with "0.5"
        // as the fallback for text that cannot be parsed.
        GUIComponent.validateTextFieldForNumber(jTextFieldDDEntropyConvergence);
        String ddec = jTextFieldDDEntropyConvergence.getText();
        if(ddec.charAt(0) == '-' ) ddec = ddec.substring(1);
        try {
            double tmp = Double.parseDouble(ddec);
            if(tmp < 0.0) {
                ddec = "0.5";
                jTextFieldDDEntropyConvergence.setText(ddec);
            }
        } catch(NumberFormatException nfe) {
            ddec = "0.5";
            jTextFieldDDEntropyConvergence.setText(ddec);
        }

        // The logging flag is always written to the model further down, whether or not it changed.
        boolean sl = jCheckBoxSimulationLogging.isSelected();

      // set sample size for ranked nodes

         int newRSValue = Integer.parseInt(rss);
        // For the ranked sample size, the model is updated before the event fires. For the other
        // three values, the event fires before the setter, so their listeners find the new value
        // only in the event attribute.
        if (newRSValue!= model.getRankedSampleSize()) {
            model.setRankedSampleSize(newRSValue);
            java.util.List eventAttributes = new java.util.ArrayList();
			eventAttributes.add(new Integer(newRSValue));
			// This marks the sensitivity dialog's settings as changed only when a value actually
			// differs from the model.
			SensitivityAnalysisDialog.simulationSettingsChanged = true;
			model.fireModelChangedEvent(model, ModelEvent.RANKED_SAMPLE_SIZE_CHANGED,eventAttributes);
			
        }

          // set DDET value
        double newDDETValue = Double.parseDouble(ddet);
        // The comparison uses exact double equality, so any difference, however small, fires
        // EVIDENCE_TOLERANCE_PERCENTAGE_CHANGED.
        if (newDDETValue != model.getSimulationEvidenceTolerancePercent()){
		//set attributes
		java.util.List eventAttributes = new java.util.ArrayList();
		eventAttributes.add(new Double(newDDETValue));
		SensitivityAnalysisDialog.simulationSettingsChanged = true;
		model.fireModelChangedEvent(model, ModelEvent.EVIDENCE_TOLERANCE_PERCENTAGE_CHANGED,eventAttributes);
		}
         model.setSimulationEvidenceTolerancePercent(newDDETValue);

        // set entropy convergence tolerance
         double newValue=Double.parseDouble(ddec);
        if (newValue != model.getSimulationEntropyConvergenceTolerance()){
	        //set attributes
			java.util.List eventAttributes = new java.util.ArrayList();
			eventAttributes.add(new Double(newValue));
			SensitivityAnalysisDialog.simulationSettingsChanged = true;
			model.fireModelChangedEvent(model, ModelEvent.CONVERGENCE_THRESHOLD_CHANGED,eventAttributes);
        }
        model.setSimulationEntropyConvergenceTolerance(newValue);



        // A blank field is kept above, so it is stored as -1, which configureForObject shows as
        // blank.
        if(ddni.equalsIgnoreCase("")) ddni = "-1";
        // set No of Iterations
         int newDDNIValue = Integer.parseInt(ddni);
        // Blank input arrives here as -1. If the model already holds -1, no NUM_ITERATIONS_CHANGED
        // event fires.
        if (newDDNIValue != model.getSimulationNoOfIterations()){
	        //set attributes
			java.util.List eventAttributes = new java.util.ArrayList();
			eventAttributes.add(new Integer(newDDNIValue));
			SensitivityAnalysisDialog.simulationSettingsChanged = true;
			model.fireModelChangedEvent(model, ModelEvent.NUM_ITERATIONS_CHANGED,eventAttributes);
   		}
         model.setSimulationNoOfIterations(newDDNIValue);

        model.setSimulationLogging(sl);
        // The list is cleared and rebuilt each time, so its order gives each value its place.
        // Index 0 is convergence, 1 is evidence tolerance, 2 is logging, 3 is iterations and 4 is
        // the ranked sample size. Reordering these adds changes what each position means.
        SensitivityAnalyser.SensitivitySimulationSettings.clear();
        SensitivityAnalyser.SensitivitySimulationSettings.add(newValue);
        SensitivityAnalyser.SensitivitySimulationSettings.add(newDDETValue);
        SensitivityAnalyser.SensitivitySimulationSettings.add(sl);
        SensitivityAnalyser.SensitivitySimulationSettings.add(newDDNIValue);
        SensitivityAnalyser.SensitivitySimulationSettings.add(newRSValue);
        // This flag is set on every apply, even when nothing changed, unlike
        // SensitivityAnalysisDialog's flag above.
        SensitivityAnalyser.simulationSettingsChanged = true;
        return true;
    }

    /** Configure the dialog for the current Risk Model. */
    public void configureForObject()
    {

         // Retrieve current model settings from the model
        String rss = String.valueOf(model.getRankedSampleSize());

        // String.valueOf gives the double's standard text form, such as "1.0", which
        // applyButtonPressed can parse back.
        String ddet = String.valueOf(model.getSimulationEvidenceTolerancePercent());

        String ddec = String.valueOf(model.getSimulationEntropyConvergenceTolerance());

        String ddni = String.valueOf(model.getSimulationNoOfIterations());

        boolean sl = model.isSimulationLogging();

        // Set the text fields appropriately
        jTextFieldDDEvidenceTolPercent.setText(ddet);

        jTextFieldDDEntropyConvergence.setText(ddec);

        jTextFieldRankedSampleSize.setText(rss);

        // -1 is how applyButtonPressed stores a blank iteration count, so it is shown as blank
        // again here rather than as "-1".
        if(ddni.equalsIgnoreCase("-1")) ddni = "";
        jTextFieldDDTestIterationNumber.setText(ddni);

        jCheckBoxSimulationLogging.setSelected(sl);
    }



    public void jbInit() {
        super.jbInit();

        // The rows stack downwards from y = 30, and each one moves the next down by
        // TOGGLE_BUTTON_SIZE + BUFFER.
        int nexttop = 30;
         // ********* No of Iterations **************** //
        GenericDialogPluginGC.setUpLabel(this, jLabelDDTestIterationNumber, nexttop);
        GenericDialogPluginGC.setUpTextFeild(this, jTextFieldDDTestIterationNumber, nexttop);
        jTextFieldDDTestIterationNumber.setToolTipText("Maximum Number of Simulation iterations. (Leave blank for default)");
        // The two integer fields pass false, false to the numeric filter, and the two decimal
        // fields pass true, true.
        filterTextFieldNumerically(jTextFieldDDTestIterationNumber, false, false);
        nexttop += TOGGLE_BUTTON_SIZE+BUFFER;
        // ********* Convergence **************** //
        GenericDialogPluginGC.setUpLabel(this, jLabelDDEntropyConvergence, nexttop);
        GenericDialogPluginGC.setUpTextFeild(this, jTextFieldDDEntropyConvergence, nexttop);
        jTextFieldDDEntropyConvergence.setToolTipText("Tolerance for determining if the relative sum entropy is converging.");
        filterTextFieldNumerically(jTextFieldDDEntropyConvergence, true, true);
        nexttop += TOGGLE_BUTTON_SIZE+BUFFER;
        // ********* Evidence Tolerance **************** //
        GenericDialogPluginGC.setUpLabel(this, jLabelDDEvidenceTolPercent, nexttop);
        GenericDialogPluginGC.setUpTextFeild(this, jTextFieldDDEvidenceTolPercent, nexttop);
        jTextFieldDDEvidenceTolPercent.setToolTipText("Percentage tolerance for simulation evidence");
        filterTextFieldNumerically(jTextFieldDDEvidenceTolPercent, true, true);
        nexttop += TOGGLE_BUTTON_SIZE+BUFFER;
         // ********* Ranked Node Sample Size **************** //
        GenericDialogPluginGC.setUpLabel(this, jLabelRankedSampleSize, nexttop);
        GenericDialogPluginGC.setUpTextFeild(this, jTextFieldRankedSampleSize, nexttop);
        jTextFieldRankedSampleSize.setToolTipText("Number of samples for ranked nodes");
        filterTextFieldNumerically(jTextFieldRankedSampleSize, false, false);
        nexttop += TOGGLE_BUTTON_SIZE+BUFFER;
       
       }
    
    /**
     * Method for forcing this object to leave memory by releasing its reference to the model.
     */
    public void destroy() {
    	
    	// Call this only once the dialog is finished with, because configureForObject and
    	// applyButtonPressed both dereference the model.
    	model = null;
    	
    }
}
